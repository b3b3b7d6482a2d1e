// Stand-in for Google Play services' InstanceID (com.google.android.gms.iid): tokens are made on the device and kept in its preferences, so a token stays the same until the app data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID
{
    private final SharedPreferences mPrefs;

    private InstanceID(Context context)
    {
        mPrefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context)
    {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * @return the token for this sender and scope, made the first time it is asked for
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
    {
        String key = authorizedEntity + "|" + scope;
        String token = mPrefs.getString(key, null);
        if (token == null)
        {
            token = UUID.randomUUID().toString().replace("-", "");
            mPrefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
