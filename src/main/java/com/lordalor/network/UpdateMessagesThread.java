/*
 * Writes edits and deletions from a list of messages into the local database on its own thread.
 * Afterwards it calls onUpdateComplete on the thread that created the object. Messages not flagged
 * as updated are skipped.
 */
package com.lordalor.network;

import android.content.Context;
import android.os.Handler;

import com.lordalor.database.SqlManager;
import com.lordalor.models.Message;

import java.util.ArrayList;

public abstract class UpdateMessagesThread extends Thread {

    private Context mCtx;
    private long mChatId;
    private int mChatType;
    private ArrayList<Message> mMessages;

    private Handler mHandler;

    public UpdateMessagesThread(Context mCtx, long mChatId, int mChatType, ArrayList<Message> messages) {
        this.mCtx = mCtx;
        this.mChatId = mChatId;
        this.mChatType = mChatType;
        this.mMessages = messages;
        // A Handler created with no arguments binds to the constructing thread's Looper, so the
        // constructor must run on a Looper thread, such as the main thread. The completion
        // callback is posted there.
        mHandler = new Handler();
    }

    @Override
    public void run() {
        super.run();
        SqlManager sqlManager = SqlManager.getInstance(mCtx);
        sqlManager.openDatabase();
        for (Message m : mMessages) {
            if (m.isUpdated()) {
                // Deletion is checked first: a deleted message only gets its updated time, while
                // an edited one also gets its new text.
                if (m.isDeleted())
                    sqlManager.updateDeletedMessage(mChatId, mChatType, m.id, m.updated);
                else
                    sqlManager.updateEditedMessage(mChatId, mChatType, m.id, m.updated, m.message, m.simpleMessage);
            }
        }
        sqlManager.closeDatabase();
        // The callback is posted only after the database is closed, so it runs once every write
        // has finished.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onUpdateComplete();
            }
        });
    }

    public abstract void onUpdateComplete();
}
