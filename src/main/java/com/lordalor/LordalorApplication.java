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
        // A host outside firebaseio.com must name an authentication server before unauth (MyCreds.clear): Firebase's
        // own (the app signs in with custom tokens, which do not use it). The config takes it only before its first use
        if (!Firebase.getDefaultConfig().isFrozen())
        {
            Firebase.getDefaultConfig().setAuthenticationServer("https://auth.firebase.com/");
        }

        // Needed before any SimpleDraweeView is inflated
        Fresco.initialize(this);
    }
}
