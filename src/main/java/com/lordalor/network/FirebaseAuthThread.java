/*
 * Signs in to Firebase with a custom token and reports the outcome through two abstract callbacks
 * that a subclass supplies. Starting the thread issues the sign-in, and the thread object itself
 * receives the result. onAuthenticated then leads to onLoginSuccess, and onAuthenticationError
 * leads to onLoginFailed.
 */
package com.lordalor.network;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.lordalor.firebase.FirebaseHelper;
import com.lordalor.utils.Logger;

public abstract class FirebaseAuthThread extends Thread implements Firebase.AuthResultHandler {

    private Firebase mFirebase;
    private String authToken;

    public FirebaseAuthThread(String authToken) {
        // The Firebase reference is built from the fixed base URL when the object is created,
        // before the thread starts.
        mFirebase = new Firebase(FirebaseHelper.BASE_URL);
        this.authToken = authToken;
    }

    private void login() {
        Logger.log("Firebase auth with custom token");
        mFirebase.authWithCustomToken(authToken, this);
    }

    @Override
    public void run() {
        super.run();
        // login only issues the request, and the outcome comes back later through the handler
        // methods below.
        login();
    }

    @Override
    public void onAuthenticated(AuthData authData) {
        onLoginSuccess();
    }

    @Override
    public void onAuthenticationError(FirebaseError firebaseError) {
        // The error is only printed, and onLoginFailed gets no details about it.
        firebaseError.toException().printStackTrace();
        onLoginFailed();
    }

    public abstract void onLoginSuccess();

    public abstract void onLoginFailed();
}
