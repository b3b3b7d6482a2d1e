// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm): there is no GCM server here, so upstream messages go nowhere.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GoogleCloudMessaging
{
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging()
    {
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging();
    }

    /**
     * Accepts an upstream message; with no GCM server it is not delivered anywhere
     */
    public void send(String to, String msgId, Bundle data) throws IOException
    {
    }
}
