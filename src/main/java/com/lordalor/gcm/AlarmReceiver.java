/*
 * On each broadcast it receives, sends an empty upstream GCM message and logs it, but only when
 * credentials exist. The credential lookup and the send run on an AsyncTask, off the thread that
 * calls onReceive. An IOException from the send is swallowed, and nothing is logged for it.
 */
package com.lordalor.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lordalor.models.MyCreds;
import com.lordalor.utils.Logger;

import java.io.IOException;

public class AlarmReceiver extends BroadcastReceiver
{
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] params)
            {
                MyCreds creds = MyCreds.getInstance(context);
                try
                {
                    if (creds != null)
                    {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                        Bundle extra = new Bundle();
                        // The target address is the sender id with the GCM upstream domain
                        // appended, and "1" is passed as the message id.
                        gcm.send(SENDER_ID + "@gcm.googleapis.com", "1", extra);
                        Logger.log("AlarmReceiver");
                    }
                } catch (IOException e)
                {
                }
                return null;
            }
        }.execute();
    }
}
