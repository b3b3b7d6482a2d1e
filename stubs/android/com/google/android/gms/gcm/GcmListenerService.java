// Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm): a Service that hands the extras of a received push Intent (com.google.android.c2dm.intent.RECEIVE) to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service
{
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Delivers a pushed message, its sender in the "from" extra and its data in the other extras; then stops
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction()))
        {
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data)
    {
    }

    public void onMessageSent(String msgId)
    {
    }
}
