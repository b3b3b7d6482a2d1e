/*
 * Builds the app's broadcast Intents, each with its action and the extras listed beside it, and
 * sends them limited to this app's own package. A single instance, created on the first
 * getInstance call, holds the application context. Each broadcast method fills an Intent and
 * passes it to send().
 */
package com.lordalor.utils;

import android.content.Context;
import android.content.Intent;

import com.lordalor.models.Message;

/**
 * Sends the app's in-app broadcasts (restricted to this package). Screens register receivers for the actions below.
 */
public class Broadcasts
{
    /* extras: EXTRA_MESSAGE (Message) */
    public static final String ACTION_NEW_MESSAGE = "com.lordalor.action.NEW_MESSAGE";

    /* extras: EXTRA_CHAT_ID (long), EXTRA_CHAT_TYPE (int) */
    public static final String ACTION_NEW_CHAT_STARTED = "com.lordalor.action.NEW_CHAT_STARTED";

    /* no extras: the user has been logged out (credentials already cleared) */
    public static final String ACTION_STATUS_CHANGED = "com.lordalor.action.STATUS_CHANGED";
    /**
     * These two carry no extras, so receivers get only the action.
     */
    public static final String ACTION_ROLE_CHANGED = "com.lordalor.action.ROLE_CHANGED";
    public static final String ACTION_DEVICE_CHANGED = "com.lordalor.action.DEVICE_CHANGED";

    /* extras: EXTRA_IS_MUTED (boolean), EXTRA_CHAT_TYPE (int: 1 group, 2 contact, 9 any) */
    public static final String ACTION_MASS_MUTE_TOGGLE = "com.lordalor.action.MASS_MUTE_TOGGLE";

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CHAT_ID = "chat_id";
    public static final String EXTRA_CHAT_TYPE = "chat_type";
    public static final String EXTRA_IS_MUTED = "is_muted";

    private static Broadcasts sInstance;
    private Context mContext;

    private Broadcasts(Context context)
    {
        // The application context is kept instead of the caller's, so the long-lived instance does
        // not hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized Broadcasts getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new Broadcasts(context);
        }
        return sInstance;
    }

    public void broadcastNewMessage(Message message)
    {
        Intent intent = new Intent(ACTION_NEW_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
        send(intent);
    }

    public void broadcastNewChatStarted(long chatId, int chatType)
    {
        Intent intent = new Intent(ACTION_NEW_CHAT_STARTED);
        // Stored as a long, so receivers must read it with getLongExtra; getIntExtra would return
        // its default value.
        intent.putExtra(EXTRA_CHAT_ID, chatId);
        intent.putExtra(EXTRA_CHAT_TYPE, chatType);
        send(intent);
    }

    public void broadcastStatusChanged()
    {
        send(new Intent(ACTION_STATUS_CHANGED));
    }

    public void broadcastRoleChanged()
    {
        send(new Intent(ACTION_ROLE_CHANGED));
    }

    public void broadcastDeviceChanged()
    {
        send(new Intent(ACTION_DEVICE_CHANGED));
    }

    public void broadcastMassMuteToggle(boolean isMuted, int chatType)
    {
        Intent intent = new Intent(ACTION_MASS_MUTE_TOGGLE);
        intent.putExtra(EXTRA_IS_MUTED, isMuted);
        intent.putExtra(EXTRA_CHAT_TYPE, chatType);
        send(intent);
    }

    private void send(Intent intent)
    {
        // setPackage restricts delivery to receivers inside this app, so other installed apps do
        // not get these Intents.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
