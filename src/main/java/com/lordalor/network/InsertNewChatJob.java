/*
 * Creates a local chat row for a message whose chat is not stored yet, then hands that chat to the
 * subclass through onResult. init reads the credentials and runs insertNewChat on an AsyncTask. A
 * contact chat whose user is found locally is built and inserted right away, and onResult fires
 * from onPostExecute. Any other chat type is fetched over the network instead, and the group
 * listener stores it and calls onResult. The chat and mCreds fields are shared between the
 * background step and the listeners.
 */
package com.lordalor.network;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Chat;
import com.lordalor.models.GroupDetailResponse;
import com.lordalor.models.Message;
import com.lordalor.models.MyCreds;
import com.lordalor.models.User;
import com.lordalor.models.UserProfileResponse;

public abstract class InsertNewChatJob {
    private Context mCtx;
    private long mChatId;
    private int mChatType;
    private Message mMessage;
    private Chat chat;
    private MyCreds mCreds;

    public InsertNewChatJob(Context mCtx, long mChatId, int mChatType, Message mMessage) {
        this.mCtx = mCtx;
        this.mChatId = mChatId;
        this.mChatType = mChatType;
        this.mMessage = mMessage;
    }

    public void init() {
        // With no credentials nothing runs, and onResult is never called.
        mCreds = MyCreds.getInstance(mCtx);
        if (mCreds != null)
            new InsertNewChatTask().execute();
    }

    //Success - 1, In Progress - 0, Failed - -1
    private int insertNewChat() {
        // The chat is prefilled from the message, so its latest message and timestamp match it.
        // mMessage must not be null.
        chat = new Chat();
        chat.id = mChatId;
        chat.type = mChatType;
        chat.latestMessage = mMessage;
        chat.lastMessageTimeStamp = mMessage.created;
        chat.isMuted = 0;

        // The status stays PENDING when a network lookup starts instead of an insert, so
        // onPostExecute reports nothing and any result arrives later from a listener.
        int returnCode = PENDING;
        SqlManager sqlManager = SqlManager.getInstance(mCtx);
        sqlManager.openDatabase();

        // An existing chat yields FAILED, and nothing is inserted or requested.
        boolean alreadyExists = sqlManager.doesChatExist(mChatId, mChatType);
        if (!alreadyExists) {
            if (mChatType == Chat.CONTACT) {
                User user = sqlManager.getUserFromContactId(mChatId);
                if (user != null) {
                    chat.title = user.getFullName();
                    chat.avatarUrl = user.avatarUrl;
                    chat.userId = user.id;
                    sqlManager.insertChat(chat, 0, 0);
                    // The unread count is read after the insert, so it covers messages already
                    // stored for this chat.
                    chat.unreadCount = sqlManager.getUnreadMessageCount(chat.id, chat.type);
                    returnCode = COMPLETE;
                } else {
                    // For a contact that is not in the local users, the code goes to
                    // requestUserDetails and the status stays PENDING.
                    requestUserDetails();
                }
            } else {
                // Every type other than CONTACT is handled as a group.
                requestGroupDetails();
            }
        } else {
            returnCode = FAILED;
        }

        sqlManager.closeDatabase();
        return returnCode;
    }

    private void requestUserDetails() {
    }

    private void requestGroupDetails() {
        String request = ApiRequests.groupDetailRequest(mCreds.mOrgName, mCreds.mTokenId, mCreds.mUserId, mChatId, "INSERT CHAT JOB");
        VolleyRequests.getInstance(mCtx).requestGroupDetail(request, mGroupDetailResponseListener, mErrorListener);
    }

    public abstract void onResult(Chat chat);

    /**
     * A result of -1 means only that the chat already existed.
     */
    private static final int COMPLETE = 1;
    private static final int PENDING = 0;
    private static final int FAILED = -1;

    private class InsertNewChatTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return insertNewChat();
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // Checking for null first avoids a NullPointerException when the Integer is unboxed
            // for the comparison.
            if (status != null && status == COMPLETE) {
                onResult(chat);
            }
        }
    }

    private Response.Listener<GroupDetailResponse> mGroupDetailResponseListener = new Response.Listener<GroupDetailResponse>() {
        @Override
        public void onResponse(GroupDetailResponse response) {
            // A failed or empty response stores nothing and does not call onResult.
            if (response != null && response.isSuccess() && response.group != null) {
                if (response.group.latestMessage != null) {
                    response.group.latestMessage.isPushed = 1;
                    // The latest message counts as read only when the current user sent it, so the
                    // user's own message adds no unread count.
                    response.group.latestMessage.isRead = (response.group.latestMessage.senderUserId == mCreds.mUserId) ? 1 : 0;
                }
                // The server's group replaces the chat built in insertNewChat, so the
                // message-derived fields set there are not kept.
                chat = response.group;
                chat.type = Chat.GROUP;
                SqlManager sqlManager = SqlManager.getInstance(mCtx);
                sqlManager.openDatabase();
                sqlManager.addNewGroup(chat, 0, 0);
                sqlManager.closeDatabase();

                onResult(chat);
            }
        }
    };

    private Response.Listener<UserProfileResponse> mUserDetailResponseListener = new Response.Listener<UserProfileResponse>() {
        @Override
        public void onResponse(UserProfileResponse response) {
            //todo handle response
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            //todo handle error
        }
    };
}
