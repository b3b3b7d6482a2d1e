/*
 * Callback pair reporting whether a data sync completed or failed.
 */
package com.lordalor.interfaces;

public interface DataSyncListener
{
    void onSyncComplete();
    void onSyncFailed();
}
