package com.lordalor.utils;

import android.util.Log;

/**
 * App log, under the tag used throughout the app.
 */
public class Logger
{
    private static final String TAG = "lordalor";

    public static void log(String message)
    {
        log(Log.DEBUG, message);
    }

    public static void log(int priority, String message)
    {
        Log.println(priority, TAG, String.valueOf(message));
    }
}
