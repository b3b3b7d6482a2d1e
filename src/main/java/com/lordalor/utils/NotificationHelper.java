/*
 * Reads the unread messages and the number of conversations holding them from the database, then
 * hands both to Utils.displayMessageNotification. A single instance holds the application context.
 */
package com.lordalor.utils;

import android.content.Context;

import com.lordalor.database.SqlManager;
import com.lordalor.models.Message;

import java.util.ArrayList;

/**
 * Shows the notification of the unread messages stored in the database.
 */
public class NotificationHelper
{
    private static NotificationHelper sInstance;
    private Context mContext;

    private NotificationHelper(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public static synchronized NotificationHelper getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new NotificationHelper(context);
        }
        return sInstance;
    }

    public void notifyUnreadMessages()
    {
        SqlManager sqlManager = SqlManager.getInstance(mContext);
        // The database is opened for the two reads and closed again before the notification is
        // built.
        sqlManager.openDatabase();
        ArrayList<Message> unreadMessageList = sqlManager.getAllUnreadMessages();
        int conversationCount = sqlManager.getUnreadConversationCount();
        sqlManager.closeDatabase();

        Utils.displayMessageNotification(mContext, unreadMessageList, conversationCount);
    }
}
