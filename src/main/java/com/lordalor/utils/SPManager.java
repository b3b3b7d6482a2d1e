/*
 * Reads and writes the app's settings and device state in one private SharedPreferences file,
 * through a single instance made from the application context. Each setter writes its key with
 * apply(), and each getter gives a fixed default for keys never written. Besides the push token
 * and the wallpaper path, it tracks the notification switches, whether the app or a broadcast is
 * in the foreground, and which chat is open.
 */
package com.lordalor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings and device state kept in the app's SharedPreferences.
 */
public class SPManager
{
    /**
     * Renaming the file or any key below loses values already stored, because the old entries are
     * no longer read.
     */
    private static final String PREF_NAME = "lordalor_prefs";

    private static final String KEY_GCM_TOKEN = "gcm_token";
    private static final String KEY_PUSH_NOTIFICATION = "push_notification_on";
    private static final String KEY_NOTIFICATION_TONE = "notification_tone_on";
    private static final String KEY_CONTACT_NOTIFICATION = "contact_notification_on";
    private static final String KEY_GROUP_NOTIFICATION = "group_notification_on";
    private static final String KEY_APP_IN_FOREGROUND = "app_in_foreground";
    private static final String KEY_ACTIVE_CHAT_ID = "active_chat_id";
    private static final String KEY_ACTIVE_CHAT_TYPE = "active_chat_type";
    private static final String KEY_BROADCAST_IN_FOREGROUND = "broadcast_in_foreground";
    private static final String KEY_CHAT_BACKGROUND_IMAGE_PATH = "chat_background_image_path";

    private static SPManager sInstance;
    private SharedPreferences mPreferences;

    private SPManager(Context context)
    {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used.
     */
    public static synchronized SPManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new SPManager(context);
        }
        return sInstance;
    }

    //------------------------------ GCM --------------------------------//

    public String getGCMToken()
    {
        // Null until a token has been stored.
        return mPreferences.getString(KEY_GCM_TOKEN, null);
    }

    public void setGCMToken(String token)
    {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read right after already sees the new token.
        mPreferences.edit().putString(KEY_GCM_TOKEN, token).apply();
    }

    //------------------------------ notification settings (all on by default) --------------------------------//

    public boolean isPushNotificationOn()
    {
        // Defaults to true, so on a fresh install this and the other notification switches are on.
        return mPreferences.getBoolean(KEY_PUSH_NOTIFICATION, true);
    }

    public void setPushNotificationStatus(boolean isOn)
    {
        mPreferences.edit().putBoolean(KEY_PUSH_NOTIFICATION, isOn).apply();
    }

    public boolean isNotificationToneOn()
    {
        return mPreferences.getBoolean(KEY_NOTIFICATION_TONE, true);
    }

    public void setNotificationTone(boolean isOn)
    {
        mPreferences.edit().putBoolean(KEY_NOTIFICATION_TONE, isOn).apply();
    }

    public boolean isContactNotificationOn()
    {
        return mPreferences.getBoolean(KEY_CONTACT_NOTIFICATION, true);
    }

    public void setContactNotificationStatus(boolean isOn)
    {
        mPreferences.edit().putBoolean(KEY_CONTACT_NOTIFICATION, isOn).apply();
    }

    public boolean isGroupNotificationOn()
    {
        return mPreferences.getBoolean(KEY_GROUP_NOTIFICATION, true);
    }

    public void setGroupNotificationStatus(boolean isOn)
    {
        mPreferences.edit().putBoolean(KEY_GROUP_NOTIFICATION, isOn).apply();
    }

    //------------------------------ foreground state --------------------------------//

    public boolean isAppInForeground()
    {
        // Defaults to false, so with nothing stored the app counts as not in the foreground.
        return mPreferences.getBoolean(KEY_APP_IN_FOREGROUND, false);
    }

    public void setAppInForeground(boolean isInForeground)
    {
        mPreferences.edit().putBoolean(KEY_APP_IN_FOREGROUND, isInForeground).apply();
    }

    /**
     * The chat open on screen (ChatActivity), whose new messages are read as they arrive.
     */
    public void setActiveChat(long chatId, int chatType)
    {
        // Both keys go through one editor, so a reader never sees the id of one chat with the type
        // of another.
        mPreferences.edit()
                .putLong(KEY_ACTIVE_CHAT_ID, chatId)
                .putInt(KEY_ACTIVE_CHAT_TYPE, chatType)
                .apply();
    }

    public void clearActiveChat()
    {
        // Removing the keys, rather than storing 0, lets isThisChatActive tell "no chat open" from
        // a chat with id 0.
        mPreferences.edit()
                .remove(KEY_ACTIVE_CHAT_ID)
                .remove(KEY_ACTIVE_CHAT_TYPE)
                .apply();
    }

    public boolean isThisChatActive(long chatId, int chatType)
    {
        // The contains check is needed because the default 0 would otherwise match chat id 0 and
        // type 0 when no chat is set. Example: after setActiveChat(5, 2), (5, 2) gives true and
        // (5, 1) gives false.
        return mPreferences.contains(KEY_ACTIVE_CHAT_ID)
                && mPreferences.getLong(KEY_ACTIVE_CHAT_ID, 0) == chatId
                && mPreferences.getInt(KEY_ACTIVE_CHAT_TYPE, 0) == chatType;
    }

    public boolean isBroadcastInForeground()
    {
        return mPreferences.getBoolean(KEY_BROADCAST_IN_FOREGROUND, false);
    }

    public void setIsBroadcastInForeground(boolean isInForeground)
    {
        mPreferences.edit().putBoolean(KEY_BROADCAST_IN_FOREGROUND, isInForeground).apply();
    }

    //------------------------------ chat wallpaper --------------------------------//

    public String getChatBackgroundImagePath()
    {
        return mPreferences.getString(KEY_CHAT_BACKGROUND_IMAGE_PATH, null);
    }

    /**
     * @param path local image file, or null for the default background
     */
    public void setChatBackgroundImagePath(String path)
    {
        // Storing null removes the key in SharedPreferences, so the getter returns null again
        // afterwards.
        mPreferences.edit().putString(KEY_CHAT_BACKGROUND_IMAGE_PATH, path).apply();
    }
}
