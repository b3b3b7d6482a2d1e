package com.lordalor;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.firebase.client.Firebase;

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
    }
}
