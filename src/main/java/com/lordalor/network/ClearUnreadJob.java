/*
 * Marks every message of one chat as read in the local database on a background thread.
 * clearNotifications is separate from execute and must be called on its own.
 */
package com.lordalor.network;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.lordalor.database.SqlManager;

public class ClearUnreadJob extends AsyncTask<Void, Void, Void> {
    private Context mCtx;
    private long mChatId;
    private int mChatType;

    public ClearUnreadJob(Context mCtx, long mChatId, int type) {
        this.mCtx = mCtx;
        this.mChatId = mChatId;
        this.mChatType = type;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SqlManager sqlManager = SqlManager.getInstance(mCtx);
        // The database is opened just for this update and closed right after it.
        sqlManager.openDatabase();
        sqlManager.markAllMessagesAsReadForChat(mChatId, mChatType);
        sqlManager.closeDatabase();
        return null;
    }

    public void clearNotifications() {
        // Runs on the caller's thread and cancels only the notification with the fixed id 101,
        // whatever the chat.
        NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(101);
    }
}
