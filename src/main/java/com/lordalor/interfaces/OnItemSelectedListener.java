/*
 * Single callback delivering the selected item as an untyped Object.
 */
package com.lordalor.interfaces;

public interface OnItemSelectedListener
{
    void onItemSelected(Object object);
}
