/*
 * Handles downstream GCM messages by parsing the "message" extra as JSON and dispatching on its
 * "method" field. Chat messages are mapped to Message with Jackson and stored by
 * InsertNewMessageJob, which sets the read state, creates a missing chat row through
 * verifyIfChatExists and may notify. When a new chat's group or user is unknown, Volley requests
 * are made and the two response listeners store the result and announce the chat. Broadcast
 * messages may become a notification, and account status, role or device changes end the session.
 * Each method brackets its database work with openDatabase and closeDatabase on the shared
 * SqlManager, including helpers called while the caller still has it open.
 */
package com.lordalor.gcm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.google.android.gms.gcm.GcmListenerService;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Broadcast;
import com.lordalor.models.Chat;
import com.lordalor.models.GroupDetailResponse;
import com.lordalor.models.Message;
import com.lordalor.models.MyCreds;
import com.lordalor.models.User;
import com.lordalor.models.VerifyUserResponse;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyRequests;
import com.lordalor.utils.Broadcasts;
import com.lordalor.utils.JacksonRequest;
import com.lordalor.utils.Logger;
import com.lordalor.utils.NotificationHelper;
import com.lordalor.utils.SPManager;
import com.lordalor.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service will listen to :
 * 1) GCM messages
 * 2) Messaging ping
 */
public class MyGcmListenerService extends GcmListenerService
{
    /**
     * Handles results of verifyUser and acts only when the response is non-null, reports success
     * and carries users. It stores the member, then announces a new contact chat keyed by the
     * returned contactId.
     */
    private Response.Listener<VerifyUserResponse> mVerifyUserResponseListener = new Response.Listener<VerifyUserResponse>()
    {
        @Override
        public void onResponse(VerifyUserResponse response)
        {
            if (response != null && response.isSuccess() && response.users != null)
            {
                SqlManager sqlManager = SqlManager.getInstance(MyGcmListenerService.this);
                sqlManager.openDatabase();
                sqlManager.insertOrganizationMember(response.users);
                Broadcasts.getInstance(MyGcmListenerService.this).broadcastNewChatStarted(response.users.contactId, Chat.CONTACT);
                sqlManager.closeDatabase();
            }
        }
    };

    /**
     * Handles results of fetchGroupDetail and acts only on a successful response with a group. It
     * forces the type to GROUP, flags the latest message as pushed, stores the group with
     * addNewGroup and announces the new group chat.
     */
    private Response.Listener<GroupDetailResponse> mGroupDetailResponseListener = new Response.Listener<GroupDetailResponse>()
    {
        @Override
        public void onResponse(GroupDetailResponse response)
        {
            if (response != null && response.isSuccess() && response.group != null)
            {
                response.group.type = Chat.GROUP;
                if (response.group.latestMessage != null)
                {
                    response.group.latestMessage.isPushed = 1;
                    // The latest message counts as read only if the current user sent it; for
                    // example, with mUserId 42, a sender of 42 gives 1 and any other sender gives
                    // 0.
                    response.group.latestMessage.isRead = MyCreds.getInstance(MyGcmListenerService.this).mUserId == response.group.latestMessage.senderUserId ? 1 : 0;
                }
                SqlManager sqlManager = SqlManager.getInstance(MyGcmListenerService.this);
                sqlManager.openDatabase();
                sqlManager.addNewGroup(response.group, 0, 0);
                Broadcasts.getInstance(MyGcmListenerService.this).broadcastNewChatStarted(response.group.id, Chat.GROUP);
                sqlManager.closeDatabase();
            }
        }
    };

    /**
     * Called after an upstream message, such as the alarm ping, has been sent; it only adds a log
     * line.
     */
    @Override
    public void onMessageSent(String msgId)
    {
        super.onMessageSent(msgId);
        Logger.log("GCM PING");
    }

    /**
     * Does nothing without credentials. Otherwise the database stays open for the whole dispatch
     * and is closed afterwards, even when a JSON or null-pointer error was caught.
     */
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        String message = data.getString("message");
        Log.d("lordalor", "message: " + message);

        MyCreds creds = MyCreds.getInstance(this);
        if (creds != null)
        {
            SqlManager sqlManager = SqlManager.getInstance(this);
            sqlManager.openDatabase();

            try
            {
                JSONObject jObj = new JSONObject(message);

                if (jObj != null)
                {
                    // getString throws JSONException when "method" is absent. Method values not
                    // listed in the switch fall through with no action.
                    String method = jObj.getString("method");
                    String jsonData = null;
                    switch (method)
                    {
                        case "new_group_message":
                            // For group messages the chat id comes from "project_id", and for
                            // contact messages from "contact_id". The whole JSON text is then
                            // mapped again into a Message, whose chatId and chatType are set from
                            // that envelope key.
                            long chatId = jObj.getLong("project_id");
                            try
                            {
                                Message m = JacksonRequest.ObjectMapperHolder.getObjectMapper().readValue(message, Message.class);
                                m.chatId = chatId;
                                m.chatType = Chat.GROUP;
                                // Storing, read marking and notifying happen on a background
                                // AsyncTask, so this handler does not wait for them.
                                new InsertNewMessageJob().execute(m);
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            break;

                        case "new_contact_message":
                            chatId = jObj.getLong("contact_id");
                            try
                            {
                                Message m = JacksonRequest.ObjectMapperHolder.getObjectMapper().readValue(message, Message.class);
                                m.chatId = chatId;
                                m.chatType = Chat.CONTACT;
                                new InsertNewMessageJob().execute(m);
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            break;

                        case "broadcast":
                            // Restricted users ignore broadcasts entirely. The broadcast fields
                            // are read from a nested JSON string held under "jsonData".
                            if (!creds.isRestrictedUser())
                            {
                                jsonData = jObj.getString("jsonData");
                                if (jsonData != null)
                                {
                                    JSONObject obj = new JSONObject(jsonData);
                                    Broadcast broadcast = new Broadcast();
                                    broadcast.message = obj.getString("description");
                                    broadcast.userId = obj.getLong("userId");
                                    broadcast.isEdited = obj.getBoolean("updated");
                                    broadcast.name = obj.getString("name");
                                    processBroadcast(broadcast);
                                }
                            }
                            break;

                        // The three account-change methods all end the session through flushUser
                        // before announcing their specific change through Broadcasts. Status and
                        // role changes log the same tag.
                        case "org_status_change":
                            flushUser();
                            Broadcasts.getInstance(this).broadcastStatusChanged();
                            Logger.log("METHOD_ROLE_CHANGED");
                            break;

                        case "org_role_change":
                            flushUser();
                            Broadcasts.getInstance(this).broadcastRoleChanged();
                            Logger.log("METHOD_ROLE_CHANGED");
                            break;

                        case "device_changed":
                            flushUser();
                            Broadcasts.getInstance(this).broadcastDeviceChanged();
                            break;
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }catch (NullPointerException e){
                e.printStackTrace();
            }
            sqlManager.closeDatabase();
        }
    }

    /**
     * Stores one pushed chat message, then updates the chat's timestamp and read state, ensures
     * the chat row exists, broadcasts the message and may show an unread notification. Only
     * params[0] is used.
     */
    private class InsertNewMessageJob extends AsyncTask<Message, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Message... params)
        {
            MyCreds creds = MyCreds.getInstance(MyGcmListenerService.this);
            Message m = params[0];
            if (creds != null && m != null)
            {
                SPManager spManager = SPManager.getInstance(MyGcmListenerService.this);
                m.isPushed = 1;
                // Read rule: a message the current user sent is read. Any other message is read
                // only while the app is in the foreground and this exact chat is active. For
                // example, a message from another user arriving while the app is in the background
                // gets 0.
                m.isRead = (creds.mUserId == m.senderUserId) ? 1 : ((spManager.isAppInForeground() && spManager.isThisChatActive(m.chatId, m.chatType)) ? 1 : 0);
                SqlManager sqlManager = SqlManager.getInstance(MyGcmListenerService.this);
                sqlManager.openDatabase();
                boolean isInserted = sqlManager.insertNewMessage(m, m.chatId, m.chatType);
                // The last-message timestamp is updated even when insertNewMessage returns false.
                sqlManager.updateLastMessageTimestamp(m.created, m.chatId, m.chatType);
                if (creds.mUserId == m.senderUserId)
                {
                    // A message sent by the current user, for example from another device, marks
                    // the whole chat as read.
                    sqlManager.markAllMessagesAsReadForChat(m.chatId, m.chatType);
                }
                // Runs before the new-message broadcast, so a missing chat row is already inserted
                // when that broadcast goes out.
                verifyIfChatExists(m);
                Broadcasts.getInstance(MyGcmListenerService.this).broadcastNewMessage(m);
                // A notification is shown only when all four conditions hold: the insert succeeded
                // and the message is unread, push is on, the per-type group or contact setting is
                // on, and the chat is not muted.
                if (isInserted && !m.isRead())
                {
                    if (spManager.isPushNotificationOn())
                    {
                        if ((m.chatType == Chat.GROUP ? spManager.isGroupNotificationOn() : spManager.isContactNotificationOn())
                                && !sqlManager.isChatMute(m.chatId, m.chatType))
                        {
                            NotificationHelper.getInstance(MyGcmListenerService.this).notifyUnreadMessages();
                        }
                    }
                }
                sqlManager.closeDatabase();
            }
            return null;
        }
    }

    /**
     * Starts a logout request on the thread-pool executor and clears the stored credentials
     * without waiting for that request.
     */
    private void flushUser()
    {
        new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        MyCreds.clear(this);
    }

    /**
     * Builds the logout URL from the stored credentials and the saved GCM token and sends it with
     * no listeners, so the reply is not handled. The request is skipped when there are no
     * credentials or the URL is null.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            MyCreds creds = MyCreds.getInstance(MyGcmListenerService.this);
            if (creds != null)
            {

                String url = ApiRequests.logoutRequest(creds.mOrgName, creds.mUserId, creds.mTokenId, SPManager.getInstance(MyGcmListenerService.this).getGCMToken());
                if (url != null)
                {
                    VolleyRequests.getInstance(MyGcmListenerService.this).requestLogout(url, null, null);
                }
            }
            return null;
        }
    }

    /**
     * Reads the credentials from the database rather than from MyCreds.getInstance. A notification
     * appears only for a broadcast posted by another user while the broadcast screen is not in the
     * foreground.
     */
    private void processBroadcast(Broadcast broadcast)
    {
        if (broadcast != null)
        {
            SqlManager sqlManager = SqlManager.getInstance(this);
            sqlManager.openDatabase();
            MyCreds creds = sqlManager.getCreds();
            if (creds != null)
            {
                if (broadcast.userId != creds.mUserId)
                {
                    // Check if the broadcast fragment is in foreground
                    SPManager spManager = SPManager.getInstance(this);
                    if (!spManager.isBroadcastInForeground())
                    {
                        Utils.showBroadcastNotification(this, broadcast);
                    }
                }
            }
            sqlManager.closeDatabase();
        }
    }

    /**
     * When no chat row matches the message's id and type, this inserts one seeded from the
     * message: its id, type, title, timestamp and latest message. For a group whose group row is
     * missing, it also inserts the group and requests its details. For a contact, it fills the
     * user id and avatar from a locally known user, or otherwise asks the server to verify the
     * sender.
     */
    private void verifyIfChatExists(Message m)
    {
        if (m != null)
        {
            SqlManager sqlManager = SqlManager.getInstance(this);
            sqlManager.openDatabase();
            if (!sqlManager.doesChatExist(m.chatId, m.chatType))
            {
                Chat c = new Chat();
                c.id = m.chatId;
                c.type = m.chatType;
                c.lastMessageTimeStamp = m.created;
                c.latestMessage = m;
                c.title = m.chatTitle;
                // fetchUser becomes false only for a contact chat whose user is already stored
                // locally, and only that case is announced here. New groups are announced by the
                // group detail listener, and unknown users by the verification listener.
                boolean fetchUser = true;
                if (c.type == Chat.GROUP)
                {
                    if (!sqlManager.doesGroupExist(m.chatId))
                    {
                        sqlManager.insertGroup(c);
                        fetchGroupDetail(c.id);
                    }
                } else
                {
                    // For contact chats the chat id is used as the contact id for the user lookup.
                    User u = sqlManager.getUserFromContactId(m.chatId);
                    if (u != null)
                    {
                        fetchUser = false;
                        c.userId = u.id;
                        c.avatarUrl = u.avatarUrl;
                    } else
                    {
                        verifyUser(m.senderUserId);
                    }
                }
                // The chat row is inserted in every branch, even while a details request is still
                // pending.
                sqlManager.insertChat(c, 0, 0);
                if (!fetchUser)
                {
                    Broadcasts.getInstance(this).broadcastNewChatStarted(c.id, c.type);
                }
            }
            sqlManager.closeDatabase();
        }
    }

    /**
     * Requests verification of the given user for the current organization and role, with
     * mVerifyUserResponseListener receiving the result and no error listener.
     */
    private void verifyUser(long userId)
    {
        MyCreds creds = MyCreds.getInstance(this);
        if (creds != null)
        {
            String url = ApiRequests.verifyOrgMemberRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, userId, creds.mOrgRole);
            VolleyRequests.getInstance(this).requestMemberVerification(url, mVerifyUserResponseListener, null);
        }
    }

    /**
     * Requests details of group id, passing the literal "GCM" as the last argument; the result
     * goes to mGroupDetailResponseListener, and no error listener is set.
     */
    private void fetchGroupDetail(long id)
    {
        MyCreds creds = MyCreds.getInstance(this);
        if (creds != null)
        {
            String url = ApiRequests.groupDetailRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, id, "GCM");
            VolleyRequests.getInstance(this).requestGroupDetail(url, mGroupDetailResponseListener, null);
        }
    }
}
