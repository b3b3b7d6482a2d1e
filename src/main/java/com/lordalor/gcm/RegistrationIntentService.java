package com.lordalor.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.lordalor.utils.SPManager;

import java.io.IOException;

/**
 * Fetches this device's GCM token, keeps it in the preferences and tells LoginActivity
 * with the "gcmRegistrationComp" (or "gcmRegistrationFailed") broadcast
 */
public class RegistrationIntentService extends IntentService
{
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public RegistrationIntentService()
    {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent result;
        try
        {
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            SPManager.getInstance(this).setGCMToken(token);
            result = new Intent("gcmRegistrationComp");
        }
        catch (IOException e)
        {
            result = new Intent("gcmRegistrationFailed");
        }

        // LoginActivity listens on the application context, so this is a global broadcast
        sendBroadcast(result);
    }
}
