/*
 * When credentials exist, re-arms the GCM ping alarm through Utils and reposts the unread-messages
 * notification; with no credentials it does nothing.
 */
package com.lordalor.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lordalor.models.MyCreds;
import com.lordalor.utils.NotificationHelper;
import com.lordalor.utils.Utils;

public class BootReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context c, Intent intent)
    {
        MyCreds creds = MyCreds.getInstance(c);
        if (creds != null)
        {
            Utils.setupGCMPingAlarm(c);
            NotificationHelper.getInstance(c).notifyUnreadMessages();
        }
    }
}
