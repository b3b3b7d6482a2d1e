// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): the stand-in GCM classes need no Play services app, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil
{
    public static int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error of this stand-in is one the user could fix
     */
    public static boolean isUserRecoverableError(int errorCode)
    {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
    {
        // requestCode is ignored; unlike Play services' dialog, this one offers no fix.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
