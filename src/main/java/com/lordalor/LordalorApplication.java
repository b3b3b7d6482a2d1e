package com.lordalor;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.firebase.client.Firebase;
import com.lordalor.database.SqlManager;

/**
 * Application class: sets up the libraries that must be ready before any screen starts
 */
public class LordalorApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Firebase refs are created from the login screen onwards
        Firebase.setAndroidContext(this);

        // Needed before any SimpleDraweeView is inflated
        Fresco.initialize(this);

        // Messages still pending when the last process ended lost the queue that sent them: show them as failed
        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        sqlManager.markUnsentMessagesAsFail();
        sqlManager.closeDatabase();
    }
}
