/*
 * Holds a timestamp and unread count; the empty constructor leaves both zero.
 */
package com.lordalor.models;

public class BroadcastInfo {

    public long timestamp;

    public int unreadCount;

    public BroadcastInfo(){

    }

    public BroadcastInfo(long timestamp) {
        this.timestamp = timestamp;
    }

}
