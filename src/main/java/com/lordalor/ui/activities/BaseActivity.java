package com.lordalor.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.lordalor.R;
import com.lordalor.models.MyCreds;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyRequests;
import com.lordalor.utils.Broadcasts;
import com.lordalor.utils.SPManager;

import java.io.File;

/**
 * Base class of the signed-in screens: toolbar, toolbar search, chat wallpaper, profile redirect and logout
 */
public class BaseActivity extends AppCompatActivity
{
    // The server signed the user out (status, role or device changed; the login is already cleared)
    private BroadcastReceiver mSignedOutReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Intent i = new Intent(BaseActivity.this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter(Broadcasts.ACTION_STATUS_CHANGED);
        filter.addAction(Broadcasts.ACTION_ROLE_CHANGED);
        filter.addAction(Broadcasts.ACTION_DEVICE_CHANGED);
        registerReceiver(mSignedOutReceiver, filter);
        // MyGcmListenerService reads it: a message for the chat on screen is read at once
        SPManager.getInstance(this).setAppInForeground(true);
    }

    @Override
    protected void onPause()
    {
        unregisterReceiver(mSignedOutReceiver);
        SPManager.getInstance(this).setAppInForeground(false);
        super.onPause();
    }

    public void configureToolbar(Toolbar toolbar, String title, boolean isUpRequired)
    {
        if (toolbar != null)
        {
            toolbar.setTitle(TextUtils.isEmpty(title) ? "" : title);
            setSupportActionBar(toolbar);
            if (isUpRequired)
            {
                getSupportActionBar().setHomeAsUpIndicator(0);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            else
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
            }
        }
    }

    /**
     * Hooks the search item of an inflated menu (R.id.action_search) up to the given listener
     */
    public void setupToolbarSearch(Context context, Menu menu, SearchView.OnQueryTextListener listener)
    {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null)
        {
            // The menu's action view is the framework SearchView (the support one extends it)
            android.widget.SearchView searchView = (android.widget.SearchView) searchItem.getActionView();
            if (searchView != null)
            {
                searchView.setOnQueryTextListener(listener);
            }
        }
    }

    /**
     * Shows the chat wallpaper chosen in settings as the window background, if the image is still there
     *
     * @param imagePath local image file, or null to keep the default background
     */
    public void setWindowBackground(Context context, Window window, String imagePath)
    {
        if (window != null && imagePath != null && new File(imagePath).exists())
        {
            BitmapDrawable background = new BitmapDrawable(context.getResources(), imagePath);
            if (background.getBitmap() != null)
            {
                window.setBackgroundDrawable(background);
            }
        }
    }

    public void redirectToUserProfile(long userId)
    {
        Intent i = new Intent(this, UserProfileActivity.class);
        i.putExtra("userId", userId);
        startActivity(i);
    }

    /**
     * Releases this device's session on the server, wipes the local credentials and data,
     * then sends the user back to the login screen
     */
    public void logout()
    {
        MyCreds creds = MyCreds.getInstance(this);
        if (creds != null)
        {
            String request = ApiRequests.logoutRequest(creds.mOrgName, creds.mUserId, creds.mTokenId,
                    SPManager.getInstance(this).getGCMToken());
            if (request != null)
            {
                VolleyRequests.getInstance(this).requestLogout(request, null, null);
            }
        }

        // Clears the database, the ping alarm and the Firebase auth
        MyCreds.clear(this);

        Intent i = new Intent(this, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
