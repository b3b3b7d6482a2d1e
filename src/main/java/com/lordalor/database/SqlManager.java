package com.lordalor.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lordalor.R;
import com.lordalor.models.BroadcastInfo;
import com.lordalor.models.Chat;
import com.lordalor.models.Group;
import com.lordalor.models.Message;
import com.lordalor.models.MyCreds;
import com.lordalor.models.Participant;
import com.lordalor.models.User;
import com.lordalor.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Single access point for the local SQLite store: login row, organization members, groups and
 * participants, chats, messages, drafts, file paths and the broadcast timestamp. Chats are keyed
 * by the pair (chatId, chatType). A contact chat's chatId matches tb_users.contactId, and a group
 * chat's chatId matches tb_groups.groupId; the joins below rely on this to attach titles.
 */
public class SqlManager {

    private static SqlHelper mDatabaseHelper;
    private static SqlManager instance;
    private SQLiteDatabase mDatabase;
    private int mOpenCounter;
    private Context mContext;

    private SqlManager(Context context) {
        mContext = context;
    }

    /**
     * The first context passed is kept for as long as the singleton lives. Later calls with a
     * different context do not replace it.
     */
    public static synchronized SqlManager getInstance(Context context) {
        if (instance == null) {
            instance = new SqlManager(context);
        }
        if (mDatabaseHelper == null) {
            mDatabaseHelper = SqlHelper.getInstance(context);
        }
        return instance;
    }

    /**
     * Reference-counted open. Every call must be matched by one closeDatabase(). Only the open
     * that lifts the count to 1 fetches the writable handle, and later opens share it. All data
     * methods below use mDatabase directly, so they need an open that has not yet been balanced by
     * its close.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Only the close that brings the count back to zero closes the handle; earlier calls just
     * decrement.
     */
    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            // Closing database
            mDatabase.close();

        }
    }

    /**
     * insert returns -1 on failure, so true means a row was created.
     */
    public boolean saveUser(long orgId, String orgName, String tokenId, long userId, String userName, String organizationRole, String firebaseAuthToken) {
        ContentValues values = new ContentValues();
        values.put("orgId", orgId);
        values.put("orgName", orgName);
        values.put("tokenId", tokenId);
        values.put("userId", userId);
        values.put("userName", userName);
        values.put("orgRole", organizationRole);
        values.put("firebase_token", firebaseAuthToken);
        return mDatabase.insert("tb_login", null, values) > 0;
    }

    /**
     * Wipes every table listed here, including the login row, so getCreds returns null afterwards.
     */
    public void clearUser() {
        mDatabase.delete("tb_login", null, null);
        mDatabase.delete("tb_users", null, null);
        mDatabase.delete("tb_groups", null, null);
        mDatabase.delete("tb_chats", null, null);
        mDatabase.delete("tb_messages", null, null);
        mDatabase.delete("tb_drafts", null, null);
        mDatabase.delete("tb_broadcast_info", null, null);
        mDatabase.delete("tb_group_participants", null, null);
    }

    /**
     * Returns null when no login row exists; only the first row is read.
     */
    public MyCreds getCreds() {
        Cursor cursor = mDatabase.query("tb_login", null, null, null, null, null, null);
        MyCreds creds = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                creds = new MyCreds();
                creds.mOrgId = cursor.getLong(cursor.getColumnIndex("orgId"));
                creds.mFirebaseAuthToken = cursor.getString(cursor.getColumnIndex("firebase_token"));
                creds.mOrgName = cursor.getString(cursor.getColumnIndex("orgName"));
                creds.mUserId = cursor.getLong(cursor.getColumnIndex("userId"));
                creds.mTokenId = cursor.getString(cursor.getColumnIndex("tokenId"));
                creds.mUserName = cursor.getString(cursor.getColumnIndex("userName"));
                creds.mOrgRole = cursor.getString(cursor.getColumnIndex("orgRole"));
            }
            cursor.close();
        }
        return creds;
    }

    public boolean doesUserExist(long userId) {
        Cursor cursor = mDatabase.query("tb_users", new String[] {"userId"}, "userId = " + userId, null, null, null, null);
        if (cursor != null) {
            boolean doesExist;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                if (cursor.getLong(0) == userId) {
                    doesExist = true;
                } else {
                    doesExist = false;
                }
            } else {
                doesExist = false;
            }
            cursor.close();
            return doesExist;
        }
        return false;
    }

    /**
     * Returns -1 when nothing was supplied, which is distinct from 0 rows matched. Empty first
     * name, last name and avatar are skipped, but aboutMe is written whenever it is non-null, so
     * "" clears it.
     */
    public int updateUser(long userId, String firstName, String lastName, String aboutMe, String avatarUrl) {
        ContentValues values = new ContentValues();
        if(!TextUtils.isEmpty(firstName)) {
            values.put("firstName", firstName);
        }
        if(!TextUtils.isEmpty(lastName)) {
            values.put("lastName", lastName);
        }
        if(!TextUtils.isEmpty(avatarUrl)) {
            values.put("avatar", avatarUrl);
        }
        if(aboutMe != null) {
            values.put("about", aboutMe);
        }
        return values.size() == 0 ? -1 : mDatabase.update("tb_users", values, "userId = " + userId, null);
    }

    /**
     * Only moves the stored value forward. With 100 saved, 90 or 100 return false and change
     * nothing, while 120 is written. The update has no WHERE, so every tb_login row receives it.
     */
    public boolean updateLastSystemTimestamp(long lastSystemMessageTimestamp) {
        boolean isUpdated = false;

        long savedTimestamp = getLastSystemTimestamp();

        if (lastSystemMessageTimestamp > savedTimestamp) {
            ContentValues values = new ContentValues();
            values.put("lastSystemKey", lastSystemMessageTimestamp);
            isUpdated = mDatabase.update("tb_login", values, null, null) > 0;
        }
        return isUpdated;

    }

    /**
     * Returns 0 when there is no login row or the column is NULL, so any positive timestamp counts
     * as newer.
     */
    public long getLastSystemTimestamp() {
        long lastSystemTimestamp = 0;
        Cursor cursor = mDatabase.query("tb_login", new String[]{"lastSystemKey"}, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                lastSystemTimestamp = cursor.getLong(0);
            }
            cursor.close();
        }
        return lastSystemTimestamp;
    }

    /**
     * Returns 0 when there is no login row.
     */
    public long getOrgId() {
        long id = 0;

        Cursor cursor = mDatabase.query("tb_login", new String[]{"orgId"}, null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getLong(0);
        }

        cursor.close();
        return id;
    }

    /**
     * Returns null when there is no login row.
     */
    public String getOrgName() {
        String orgName = null;

        Cursor cursor = mDatabase.query("tb_login", new String[]{"orgName"}, null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            orgName = cursor.getString(0);
        }

        cursor.close();
        return orgName;
    }

    /**
     * Returns unread, pushed messages of unmuted chats, newest first. The title column depends on
     * chatType: groupName for groups, the contact's fullName otherwise. senderFirstName comes from
     * the sender join, not the contact join.
     */
    public ArrayList<Message> getAllUnreadMessages() {
        ArrayList<Message> unreadMessageList = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("SELECT m.chatId, m.chatType, m.simpleMessage, m.created, m.isFile, s.firstName, g.groupName," +
                "(u.firstName || ' ' || u.lastName) as fullName FROM tb_messages as m " +
                "LEFT JOIN tb_chats as c ON m.chatId = c.chatId AND m.chatType = c.chatType " +
                "LEFT JOIN tb_groups as g ON m.chatId = g.groupId " +
                "LEFT JOIN tb_users as u ON m.chatId = u.contactId " +
                "LEFT JOIN tb_users as s ON m.senderUserId = s.userId " +
                "WHERE m.isRead = 0 AND c.isMute = 0 AND isPushed = 1 ORDER BY m.created DESC;", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(-1);

            Message message;

            while (cursor.moveToNext()) {
                message = new Message();
                message.chatId = cursor.getLong(cursor.getColumnIndex("chatId"));
                message.chatType = cursor.getInt(cursor.getColumnIndex("chatType"));
                message.chatTitle = cursor.getString(cursor.getColumnIndex(message.chatType == Chat.GROUP ? "groupName" : "fullName"));
                message.simpleMessage = cursor.getString(cursor.getColumnIndex("simpleMessage"));
                message.created = cursor.getString(cursor.getColumnIndex("created"));
                message.isFile = cursor.getInt(cursor.getColumnIndex("isFile"));
                message.senderFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
                unreadMessageList.add(message);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return unreadMessageList;
    }

    public void markAllMessagesAsReadForChat(long chatId, int chatType) {
        ContentValues v = new ContentValues();
        v.put("isRead", 1);
        mDatabase.update("tb_messages", v, "chatId = " + chatId + " AND chatType = " + chatType + " AND isRead = 0", null);
    }

    public void markAllMessagesAsRead() {
        ContentValues v = new ContentValues();
        v.put("isRead", 1);
        mDatabase.update("tb_messages", v, "isRead = 0", null);
    }

    /**
     * Counts every unread message of the chat, whether or not it is muted.
     */
    public int getUnreadMessageCount(long chatId, int chatType) {
        int unreadCount = 0;
        Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM tb_messages WHERE chatId = " + chatId + " AND chatType = " + chatType + " AND isRead = 0;", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                unreadCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return unreadCount;
    }

    /**
     * Counts chats, not messages. GROUP BY m.chatId returns one row per chat that has unread
     * messages, so getCount() of each cursor is the number of such chats; the COUNT(*) value
     * itself is never read. Types 1 and 2 are counted separately, so a group and a contact chat
     * with the same chatId number count as two. Example: three unread in group 5, one in contact 5
     * and two in contact 7 gives 1 + 2 = 3. Because c.isMute = 0 sits in WHERE, muted chats are
     * left out. Messages whose chat has no tb_chats row are also left out, since their isMute
     * compares as NULL.
     */
    public int getUnreadConversationCount() {
        Cursor groupCursor = mDatabase.rawQuery("SELECT COUNT(*) FROM tb_messages as m LEFT JOIN tb_chats as c ON m.chatId = c.chatId AND m.chatType = c.chatType " +
                "WHERE m.isRead = 0 AND m.chatType = 1 AND c.isMute = 0 GROUP BY m.chatId;", null);
        Cursor contactCursor = mDatabase.rawQuery("SELECT COUNT(*) FROM tb_messages as m LEFT JOIN tb_chats as c ON m.chatId = c.chatId AND m.chatType = c.chatType " +
                "WHERE m.isRead = 0 AND m.chatType = 2 AND c.isMute = 0 GROUP BY m.chatId;", null);

        int totalConvoCount = 0;
        if (groupCursor != null) {
            totalConvoCount += groupCursor.getCount();
            groupCursor.close();
        }

        if (contactCursor != null) {
            totalConvoCount += contactCursor.getCount();
            contactCursor.close();
        }

        return totalConvoCount;
    }

    /**
     * No duplicate check is made; getLocalFilePath returns the first matching row.
     */
    public void addFileRecord(long orgId, long chatId, int chatType, long messageId, String fileName, String localFilePath) {
        ContentValues values = new ContentValues();
        values.put("orgId", orgId);
        values.put("chatId", chatId);
        values.put("chatType", chatType);
        values.put("messageId", messageId);
        values.put("fileName", fileName);
        values.put("localFilePath", localFilePath);
        mDatabase.insert("tb_file_info", null, values);
    }

    public String getLocalFilePath(long chatId, int chatType, long messageId) {
        String path = null;

        Cursor cursor = mDatabase.query("tb_file_info", new String[]{"localFilePath"}, "chatId = " + chatId + " AND chatType = " + chatType + " AND messageId = " + messageId, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndex("localFilePath"));
            }
            cursor.close();
        }
        return path;
    }

    public void removeFileRecord(long chatId, int chatType, long messageId) {
        mDatabase.delete("tb_file_info", "chatId = " + chatId + " AND chatType = " + chatType + " AND messageId = " + messageId, null);
    }

    /**
     * Returns null when no broadcast timestamp has been stored.
     */
    public BroadcastInfo getBroadcastInfo() {
        Cursor cursor = mDatabase.query("tb_broadcast_info", new String[]{"timestamp"}, null, null, null, null, null);
        BroadcastInfo broadcastInfo = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                broadcastInfo = new BroadcastInfo();
                broadcastInfo.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            }
            cursor.close();
        }
        return broadcastInfo;
    }

    /**
     * Deleting before inserting keeps at most one row, which getBroadcastInfo reads back.
     */
    public void updateBroadcast(long timestamp) {
        mDatabase.delete("tb_broadcast_info", null, null);
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        mDatabase.insert("tb_broadcast_info", null, values);
    }

    private void insertNewBroadcastEntry(long timestamp) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        mDatabase.insert("tb_broadcast_info", null, values);
    }

    private void updateBroadcastEntry(long orgId, long userId, long timestamp, int unreadCount) {
        ContentValues values = new ContentValues();
        values.put("orgId", orgId);
        values.put("userId", userId);
        values.put("timestamp", timestamp);
        values.put("unreadCount", unreadCount);
        mDatabase.update("tb_broadcast_info", values, "orgId = " + orgId + " AND userId = " + userId, null);
    }

    /**
     * CONFLICT_REPLACE deletes a conflicting row and inserts a new one. Columns not set here, such
     * as email, therefore lose any stored value and take their default.
     */
    public void insertOrganizationMember(User member) {
        ContentValues v = new ContentValues();
        v.put("userId", member.id);
        v.put("contactId", member.contactId);
        v.put("userName", member.userName);
        v.put("firstName", member.firstName);
        v.put("lastName", member.lastName);
        v.put("about", member.about);
        v.put("orgRole", member.organizationRole);
        v.put("avatar", member.avatarUrl);
        v.put("isValid", member.isValid);
        mDatabase.insertWithOnConflict("tb_users", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Written with CONFLICT_REPLACE, so a row conflicting on a unique key is deleted and
     * rewritten, and thumbColor is drawn again from R.array.groupThumbColors. The TypedArray is
     * recycled once the color has been read, before the insert.
     */
    public void insertGroup(Chat group) {
        TypedArray ta = mContext.getResources().obtainTypedArray(R.array.groupThumbColors);

        int random = Utils.getRandomBetween(0, ta.length());

        ContentValues v = new ContentValues();
        v.put("groupId", group.id);
        v.put("groupName", group.title);
        v.put("groupPurpose", group.purpose);
        v.put("created", group.created);
        v.put("updated", group.updated);
        v.put("createdBy", group.createdByUserId);
        v.put("thumbColor", ContextCompat.getColor(mContext, ta.getResourceId(random, 0)));
        ta.recycle();
        mDatabase.insertWithOnConflict("tb_groups", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean doesGroupExist(long groupId) {
        boolean doesExist = false;

        Cursor cursor = mDatabase.query("tb_groups", new String[]{"groupId"}, "groupId = " + groupId, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    doesExist = true;
                } else {
                    doesExist = false;
                }
            }
            cursor.close();
        }
        return doesExist;
    }

    /**
     * An existing chat row is left untouched, so isSynced and isFullyLoaded only reach a newly
     * created row. lastMsgTimestamp starts from the latest message's creation time, or from the
     * chat's own when it has none. The latest message is stored whether or not the chat was new,
     * unless a row with its id already exists.
     */
    public void insertChat(Chat chat, int isSynced, int isFullyLoaded) {
        if (! doesChatExist(chat.id, chat.type)) {
            ContentValues v = new ContentValues();
            v.put("chatId", chat.id);
            v.put("chatType", chat.type);
            v.put("lastMsgTimestamp", chat.latestMessage != null ? chat.latestMessage.created : chat.created);
            v.put("isSynced", isSynced);
            v.put("isLoadedToEnd", isFullyLoaded);
            mDatabase.insert("tb_chats", null, v);
        }
        if (chat.latestMessage != null && ! doesMessageExist(chat.latestMessage, chat.id, chat.type)) {
                insertMessage(chat.latestMessage, chat.id, chat.type);
        }
    }

    public boolean doesChatExist(long chatId, int chatType) {
        boolean doesExist = false;

        Cursor cursor = mDatabase.query("tb_chats", new String[]{"chatId"}, "chatId = " + chatId + " AND chatType = " + chatType, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                doesExist = true;
            } else {
                doesExist = false;
            }
            cursor.close();
        }
        return doesExist;
    }

    /**
     * insertChat runs only for unknown chats, but insertGroup runs on every call. It replaces the
     * group row and so picks a new thumbColor each time.
     */
    public void addNewGroup(Chat convo, int isSynced, int isFullyLoaded) {
        if (convo != null) {
            if (!doesChatExist(convo.id, convo.type)) {
                insertChat(convo, isSynced, isFullyLoaded);
            }
            insertGroup(convo);
        }
    }

    /**
     * Stores a message before the server has acknowledged it, so no messageId or created value is
     * set. tempId is what updatePendingMessageAsSent, updatePendingMessageAsFailed and
     * deleteFailedMessage later match on. fileSize and fileId are written only for file messages.
     */
    public void insertSentMessage(Message message) {
        ContentValues v = new ContentValues();
        v.put("chatId", message.chatId);
        v.put("chatType", message.chatType);
        v.put("tempId", message.tempId);
        v.put("message", message.message);
        v.put("simpleMessage", message.simpleMessage);
        v.put("isPost", message.isPost);
        v.put("isFile", message.isFile);
        if (message.isFile()) {
            v.put("fileSize", message.fileSize);
            v.put("fileId", message.fileId);
        }
        v.put("isPushed", message.isPushed);
        v.put("isRead", message.isRead);
        v.put("senderUserId", message.senderUserId);
        mDatabase.insert("tb_messages", null, v);
    }

    /**
     * Swaps a queued row for its acknowledged form. Any row already holding sentMessageId in this
     * chat is deleted first, because a sync may have stored the same message before the
     * acknowledgement arrived. Deleting after the update would also remove the row just promoted.
     * The row is found by tempId and gains the server id and timestamp. It is also marked pushed
     * and read, so it leaves the pending lists and the unread counts.
     */
    public void updatePendingMessageAsSent(long tempId, long sentMessageId, String timestamp, long chatId, int chatType) {
        // Delete all rows with this messageId
        mDatabase.delete("tb_messages", "messageId = " + sentMessageId + " AND chatId = " + chatId + " AND chatType = " + chatType, null);
        // Then update that message Id
        ContentValues v = new ContentValues();
        v.put("messageId", sentMessageId);
        v.put("created", timestamp);
        v.put("updated", timestamp);
        v.put("isPushed", 1);
        v.put("isRead", 1);
        mDatabase.update("tb_messages", v, "tempId = " + tempId + " AND chatId = " + chatId + " AND chatType = " + chatType, null);
    }

    /**
     * isRead 1 keeps a failed message out of the unread counts. The row stays and is still found
     * by tempId.
     */
    public void updatePendingMessageAsFailed(long tempId, long chatId, int chatType) {
        ContentValues v = new ContentValues();
        v.put("isPushed", -1);
        v.put("isRead", 1);
        mDatabase.update("tb_messages", v, "tempId = " + tempId + " AND chatId = " + chatId + " AND chatType = " + chatType, null);
    }

    /**
     * Returns false both when the message is already stored and when the insert fails. In the
     * first case message.isRead now holds the stored value.
     */
    public boolean insertNewMessage(Message message, long chatId, int chatType) {
        // Do not add already saved messages
        return  (! doesMessageExist(message, chatId, chatType)) && insertMessage(message, chatId, chatType);
    }

    private boolean insertMessage(Message message, long chatId, int chatType) {
        boolean isUpdated = false;
        ContentValues v = new ContentValues();
        v.put("messageId", message.id);
        v.put("chatId", chatId);
        v.put("chatType", chatType);
        v.put("tempId", message.tempId);
        v.put("message", message.message);
        v.put("simpleMessage", message.simpleMessage);
        v.put("created", message.created);
        v.put("updated", message.updated);
        v.put("isDeleted", message.isDeleted);
        v.put("isPost", message.isPost);
        v.put("isFile", message.isFile);
        v.put("isPushed", message.isPushed);
        v.put("isRead", message.isRead);
        v.put("senderUserId", message.senderUserId);
        if (message.isFile()) {
            v.put("fileSize", message.fileSize);
            v.put("fileId", message.fileId);
        }
        isUpdated = mDatabase.insert("tb_messages", null, v) > 0;
        return isUpdated;
    }

    private void updateMessage(Message message, long chatId, int chatType) {
        ContentValues v = new ContentValues();
        v.put("tempId", message.tempId);
        v.put("message", message.message);
        v.put("simpleMessage", message.simpleMessage);
        v.put("created", message.created);
        v.put("updated", message.updated);
        v.put("isDeleted", message.isDeleted);
        v.put("isPost", message.isPost);
        v.put("isFile", message.isFile);
        if (message.isFile()) {
            v.put("fileSize", message.fileSize);
            v.put("fileId", message.fileId);
        }
        v.put("senderUserId", message.senderUserId);
        mDatabase.update("tb_messages", v, "chatId = " + chatId + " AND chatType = " + chatType + " AND messageId = " + message.id, null);
    }

    public boolean doesMessageExist(long messageId, long chatId, long chatType) {
        boolean doesExist = false;

        Cursor cursor = mDatabase.query("tb_messages", new String[]{"messageId", "isRead"}, "chatId = " + chatId + " AND chatType = " + chatType + " AND messageId = " + messageId, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                doesExist = true;
            } else {
                doesExist = false;
            }
            cursor.close();
        }
        return doesExist;
    }

    /**
     * When the row exists, this also copies the stored isRead onto the passed message, so callers
     * keep the local read state instead of the incoming one. On an empty cursor moveToFirst()
     * returns false and getCount() > 0 short-circuits before any column is read.
     */
    public boolean doesMessageExist(Message message, long chatId, long chatType) {
        boolean doesExist = false;

        Cursor cursor = mDatabase.query("tb_messages", new String[]{"messageId", "isRead"}, "chatId = " + chatId + " AND chatType = " + chatType + " AND messageId = " + message.id, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && cursor.getLong(cursor.getColumnIndex("messageId")) == message.id) {
                doesExist = true;
            } else {
                doesExist = false;
            }

            if (doesExist) {
                message.isRead = cursor.getInt(cursor.getColumnIndex("isRead"));
            }
            cursor.close();
        }
        return doesExist;
    }

    /**
     * Builds one SELECT in which the first condition gets WHERE and the later ones AND. Example:
     * excludeInvalidUsers true and excludedIds [3, 8] gives "... FROM tb_users WHERE isValid = 1
     * AND userId NOT IN (3,8) AND contactId > 0 ORDER BY fullName;". Users without a positive
     * contactId are never listed. fullName is NULL when either name part is NULL, because || with
     * NULL yields NULL, and such rows sort first.
     */
    public ArrayList<User> getOrganizationMemberList(boolean excludeInvalidUsers, ArrayList<Long> excludedIds) {
        ArrayList<User> members = new ArrayList<>();

        StringBuilder qb = new StringBuilder();
        qb.append("SELECT *,(");
        qb.append("firstName");
        qb.append(" || ' ' || ");
        qb.append("lastName");
        qb.append(") as ");
        qb.append("fullName");
        qb.append(" FROM ");
        qb.append("tb_users");

        if (excludeInvalidUsers) {
            qb.append(" WHERE ");
            qb.append("isValid");
            qb.append(" = 1");
        }

        // A null or empty list adds no NOT IN clause.
        boolean hasExcludedIds = excludedIds != null && excludedIds.size() > 0;
        if(hasExcludedIds) {
            qb.append(excludeInvalidUsers ? " AND ": " WHERE ");
            qb.append("userId");
            qb.append(" NOT IN (");
            for (long id : excludedIds) {
                qb.append(id);
                qb.append(',');
            }
            // Drops the comma after the last id.
            qb.deleteCharAt(qb.length() - 1);
            qb.append(')');
        }

        qb.append(excludeInvalidUsers || hasExcludedIds ? " AND " : " WHERE ");
        qb.append("contactId");
        qb.append(" > 0");

        qb.append(" ORDER BY ");
        qb.append("fullName");
        qb.append(";");

        Cursor cursor = mDatabase.rawQuery(qb.toString(), null);
        if (cursor != null) {
            cursor.moveToPosition(-1);

            User user;
            while (cursor.moveToNext()) {
                user = new User();
                user.id = cursor.getLong(cursor.getColumnIndex("userId"));
                user.contactId = cursor.getLong(cursor.getColumnIndex("contactId"));
                user.userName = cursor.getString(cursor.getColumnIndex("userName"));
                user.firstName = cursor.getString(cursor.getColumnIndex("firstName"));
                user.lastName = cursor.getString(cursor.getColumnIndex("lastName"));
                user.about = cursor.getString(cursor.getColumnIndex("about"));
                user.organizationRole = cursor.getString(cursor.getColumnIndex("orgRole"));
                user.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
                user.email = cursor.getString(cursor.getColumnIndex("email"));
                members.add(user);
            }
            cursor.close();
        }
        return members;
    }

    public Chat getGroupInfo(long groupId) {
        Chat chat = null;
        Cursor cursor = mDatabase.query("tb_groups", null, "groupId = " + groupId, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                chat = new Chat();
                chat.id = groupId;
                chat.title = cursor.getString(cursor.getColumnIndex("groupName"));
                chat.purpose = cursor.getString(cursor.getColumnIndex("groupPurpose"));
                chat.created = cursor.getString(cursor.getColumnIndex("created"));
                chat.updated = cursor.getString(cursor.getColumnIndex("updated"));
                chat.createdByUserId = cursor.getLong(cursor.getColumnIndex("createdBy"));
                chat.type = Chat.GROUP;
            }
            cursor.close();
        }
        return chat;
    }

    /**
     * Reads every chat with its unread count in one query, then issues one getLastMessageForChat
     * query per chat. Both title joins run for every row, and only the branch matching chatType is
     * read.
     */
    public ArrayList<Chat> getChatListWLM() {
        ArrayList<Chat> chats = new ArrayList<>();

        String query = "SELECT c.chatId, c.chatType, g.thumbColor, c.lastMsgTimestamp, c.isMute, g.groupName, g.created, " +
                "g.updated, g.createdBy, (s.firstName || ' ' || s.lastName) as fullName, s.userId, s.avatar," +
                "(SELECT COUNT(*) FROM tb_messages as um WHERE um.chatId = c.chatId AND um.chatType = c.chatType AND " +
                "um.isRead = 0) as unreadCount " +
                "FROM tb_chats as c " +
                "LEFT JOIN tb_groups as g ON c.chatId = g.groupId " +
                "LEFT JOIN tb_users as s ON c.chatId = s.contactId ORDER BY c.lastMsgTimestamp DESC;";
        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToPosition(-1);

            Chat chat;
            while (cursor.moveToNext()) {
                chat = new Chat();
                chat.id = cursor.getLong(cursor.getColumnIndex("chatId"));
                chat.type = cursor.getInt(cursor.getColumnIndex("chatType"));
                chat.lastMessageTimeStamp = cursor.getString(cursor.getColumnIndex("lastMsgTimestamp"));
                chat.isMuted = cursor.getInt(cursor.getColumnIndex("isMute"));
                chat.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
                if(chat.type == Chat.GROUP) {
                    chat.title = cursor.getString(cursor.getColumnIndex("groupName"));
                    chat.created = cursor.getString(cursor.getColumnIndex("created"));
                    chat.updated = cursor.getString(cursor.getColumnIndex("updated"));
                    chat.createdByUserId = cursor.getLong(cursor.getColumnIndex("createdBy"));
                    chat.mGroupThumbColor = cursor.getInt(cursor.getColumnIndex("thumbColor"));
                } else {
                    chat.title = Utils.capitalizeFirstForWords(cursor.getString(cursor.getColumnIndex("fullName")));
                    chat.userId = cursor.getLong(cursor.getColumnIndex("userId"));
                    chat.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
                }
                chat.latestMessage = getLastMessageForChat(chat.id, chat.type);
                chats.add(chat);
            }
            cursor.close();
        }
        return chats;
    }

    /**
     * With withLastMessage false, lastMessageTimeStamp and latestMessage stay unset and the extra
     * message query is skipped.
     */
    public Chat getChatWLM(long chatId, int chatType, boolean withLastMessage) {
        Chat chat = null;

        String query = "SELECT c.chatId, c.chatType, g.thumbColor, c.lastMsgTimestamp, c.isMute, g.groupName, g.created, " +
                "g.updated, g.createdBy, (s.firstName || ' ' || s.lastName) as fullName, s.userId, s.avatar," +
                "(SELECT COUNT(*) FROM tb_messages as um WHERE um.chatId = c.chatId AND um.chatType = c.chatType AND " +
                "um.isRead = 0) as unreadCount " +
                "FROM tb_chats as c " +
                "LEFT JOIN tb_groups as g ON c.chatId = g.groupId " +
                "LEFT JOIN tb_users as s ON c.chatId = s.contactId WHERE c.chatId = " + chatId + " AND c.chatType = " + chatType + " ORDER BY c.lastMsgTimestamp DESC;";
        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                chat = new Chat();
                chat.id = cursor.getLong(cursor.getColumnIndex("chatId"));
                chat.type = cursor.getInt(cursor.getColumnIndex("chatType"));
                chat.isMuted = cursor.getInt(cursor.getColumnIndex("isMute"));
                chat.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
                if(chat.type == Chat.GROUP) {
                    chat.title = cursor.getString(cursor.getColumnIndex("groupName"));
                    chat.created = cursor.getString(cursor.getColumnIndex("created"));
                    chat.updated = cursor.getString(cursor.getColumnIndex("updated"));
                    chat.createdByUserId = cursor.getLong(cursor.getColumnIndex("createdBy"));
                    chat.mGroupThumbColor = cursor.getInt(cursor.getColumnIndex("thumbColor"));
                } else {
                    chat.title = Utils.capitalizeFirstForWords(cursor.getString(cursor.getColumnIndex("fullName")));
                    chat.userId = cursor.getLong(cursor.getColumnIndex("userId"));
                    chat.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
                }
                if(withLastMessage) {
                    chat.lastMessageTimeStamp = cursor.getString(cursor.getColumnIndex("lastMsgTimestamp"));
                    chat.latestMessage = getLastMessageForChat(chat.id, chat.type);
                }
            }
            cursor.close();
        }
        return chat;
    }

    public Chat getChatWLM(long chatId, int chatType) {
        return getChatWLM(chatId, chatType, true);
    }

    /**
     * Ordered by messageId, not by created. SQLite sorts NULL below every value, so rows with a
     * NULL messageId come last in DESC order. Such rows are picked only when the chat holds
     * nothing else.
     */
    public Message getLastMessageForChat(long chatId, int chatType) {
        Message message = null;

        String query = "SELECT m.messageId, m.simpleMessage, m.created, m.updated, m.isDeleted, m.isFile, m.senderUserId, u.firstName, u.lastName, u.avatar " +
                "FROM tb_messages as m LEFT JOIN tb_users as u ON m.senderUserId = u.userId " +
                "WHERE chatId = " + chatId + " AND chatType = " + chatType + " ORDER BY messageId DESC LIMIT 0, 1;";

        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                message = new Message();
                message.id = cursor.getLong(cursor.getColumnIndex("messageId"));
                message.simpleMessage = cursor.getString(cursor.getColumnIndex("simpleMessage"));
                message.created = cursor.getString(cursor.getColumnIndex("created"));
                message.updated = cursor.getString(cursor.getColumnIndex("updated"));
                message.isDeleted = cursor.getInt(cursor.getColumnIndex("isDeleted"));
                message.isFile = cursor.getInt(cursor.getColumnIndex("isFile"));
                message.senderUserId = cursor.getLong(cursor.getColumnIndex("senderUserId"));
                message.senderFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
                message.senderLastName = cursor.getString(cursor.getColumnIndex("lastName"));
                message.senderAvatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
            }
            cursor.close();
        }
        return message;
    }

    /**
     * Only moves lastMsgTimestamp forward, and equal times are not rewritten. Both values are
     * parsed with "yyyy-MM-dd HH:mm:ss". A stored value that is missing or fails to parse counts
     * as older than anything. An incoming value that is empty or fails to parse changes nothing.
     * The formatter is built per call because SimpleDateFormat is not thread-safe.
     */
    public void updateLastMessageTimestamp(String timestamp, long chatId, int chatType) {
        if (! TextUtils.isEmpty(timestamp)) {
            String pTs = getLastMessageTimestamp(chatId, chatType);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date pD = null;
            if (pTs != null) {
                try {
                    pD = sdf.parse(pTs);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            try {
                Date cD = sdf.parse(timestamp);
                if (pD == null || pD.getTime() < cD.getTime()) {
                    ContentValues v1 = new ContentValues();
                    v1.put("lastMsgTimestamp", timestamp);
                    mDatabase.update("tb_chats", v1, "chatId = " + chatId + " AND chatType = " + chatType, null);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public String getLastMessageTimestamp(long chatId, int chatType) {
        String ts = null;
        Cursor cursor = mDatabase.query("tb_chats", new String[] {"lastMsgTimestamp"}, "chatId = " + chatId + " AND chatType = " + chatType, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ts = cursor.getString(0);
            }
            cursor.close();
        }
        return ts;
    }

    /**
     * Returns false when the chat has no row.
     */
    public boolean isChatSynced(long chatId, int chatType) {
        boolean isSynced = false;
        Cursor cursor = mDatabase.query("tb_chats", new String[]{"isSynced"}, "chatId = " + chatId + " AND chatType = " + chatType, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                isSynced = cursor.getInt(0) == 1;
            } else {
                isSynced = false;
            }
            cursor.close();
        }
        return isSynced;
    }

    public void setChatSynced(int isSynced, long chatId, int chatType) {
        ContentValues v = new ContentValues();
        v.put("isSynced", isSynced);
        mDatabase.update("tb_chats", v, "chatId = " + chatId + " AND chatType = " + chatType, null);
    }

    /**
     * Reading a file message also prunes stale records. If the recorded local path no longer
     * exists on disk, its tb_file_info row is deleted and the message is returned with
     * fileLocalPath null.
     */
    public Message getMessageWithId(long messageId, long chatId, int chatType) {
        Message message = null;
        String query = "SELECT m.messageId, m.tempId, m.message, m.simpleMessage, m.created, m.updated, " +
                "m.isDeleted, m.isPost, m.isFile, m.fileSize, m.fileId, m.isPushed, m.senderUserId, u.firstName, " +
                "u.lastName, u.userName, u.avatar FROM tb_messages as m LEFT JOIN tb_users as u ON m.senderUserId = u.userId " +
                "WHERE m.chatId = " + chatId + " AND m.chatType = " + chatType + " AND m.messageId = " + messageId + ";";
        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                message = new Message();
                message.id = cursor.getLong(cursor.getColumnIndex("messageId"));
                message.tempId = cursor.getLong(cursor.getColumnIndex("tempId"));
                message.message = cursor.getString(cursor.getColumnIndex("message"));
                message.simpleMessage = cursor.getString(cursor.getColumnIndex("simpleMessage"));
                message.created = cursor.getString(cursor.getColumnIndex("created"));
                message.updated = cursor.getString(cursor.getColumnIndex("updated"));
                message.isDeleted = cursor.getInt(cursor.getColumnIndex("isDeleted"));
                message.isPost = cursor.getInt(cursor.getColumnIndex("isPost"));
                message.isPushed = cursor.getInt(cursor.getColumnIndex("isPushed"));
                message.isFile = cursor.getInt(cursor.getColumnIndex("isFile"));
                message.fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));
                message.fileId = cursor.getLong(cursor.getColumnIndex("fileId"));
                message.senderUserId = cursor.getLong(cursor.getColumnIndex("senderUserId"));
                message.senderFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
                message.senderLastName = cursor.getString(cursor.getColumnIndex("lastName"));
                message.senderUserName = cursor.getString(cursor.getColumnIndex("userName"));
                message.senderAvatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
                message.chatId = chatId;
                message.chatType = chatType;
                message.chatTitle = getChatTitle(chatId, chatType);
                if (message.isFile()) {
                    message.fileLocalPath = getLocalFilePath(chatId, chatType, message.id);
                    if (message.fileLocalPath != null) {
                        File f = new File(message.fileLocalPath);
                        if (! f.exists()) {
                            removeFileRecord(chatId, chatType, message.id);
                            message.fileLocalPath = null;
                        }
                    }
                }
            }
            cursor.close();
        }
        return message;
    }

    /**
     * Same isPushed filter as getPendingMessagesForChat, but across all chats and limited to one
     * sender.
     */
    public ArrayList<Message> getPendingMessages(long userId) {
        ArrayList<Message> pendingMessages = new ArrayList<>();
        Cursor cursor = mDatabase.query("tb_messages", null, "isPushed != 1 AND senderUserId = " + userId, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(-1);

            Message message;
            while (cursor.moveToNext()) {
                message = new Message();
                message.tempId = cursor.getLong(cursor.getColumnIndex("tempId"));
                message.chatId = cursor.getLong(cursor.getColumnIndex("chatId"));
                message.chatType = cursor.getInt(cursor.getColumnIndex("chatType"));
                message.message = cursor.getString(cursor.getColumnIndex("message"));
                message.isRead = 1;
                message.simpleMessage = cursor.getString(cursor.getColumnIndex("simpleMessage"));
                pendingMessages.add(message);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return pendingMessages;
    }

    /**
     * isPushed != 1 takes both queued (0) and failed (-1) rows. isRead is forced to 1 on every
     * returned message.
     */
    public ArrayList<Message> getPendingMessagesForChat(long chatId, int chatType) {
        ArrayList<Message> messages = new ArrayList<>();

        String query = "SELECT m.tempId, m.message, m.simpleMessage, m.isFile, m.fileSize, m.fileId, " +
                "m.isPushed, m.senderUserId, u.firstName, u.lastName, u.userName, u.avatar " +
                "FROM tb_messages as m LEFT JOIN tb_users as u ON m.senderUserId = u.userId " +
                "WHERE m.chatId = " + chatId + " AND m.chatType = " + chatType + " AND m.isPushed != 1;";
        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToPosition(-1);

            Message message;
            while (cursor.moveToNext()) {
                message = new Message();
                message.tempId = cursor.getLong(cursor.getColumnIndex("tempId"));
                message.message = cursor.getString(cursor.getColumnIndex("message"));
                message.simpleMessage = cursor.getString(cursor.getColumnIndex("simpleMessage"));
                message.isPushed = cursor.getInt(cursor.getColumnIndex("isPushed"));
                message.isFile = cursor.getInt(cursor.getColumnIndex("isFile"));
                message.senderUserId = cursor.getLong(cursor.getColumnIndex("senderUserId"));
                message.senderFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
                message.senderLastName = cursor.getString(cursor.getColumnIndex("lastName"));
                message.senderUserName = cursor.getString(cursor.getColumnIndex("userName"));
                message.senderAvatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
                message.chatId = chatId;
                message.chatType = chatType;
                message.isRead = 1;
                if (message.isFile()) {
                    message.fileLocalPath = getLocalFilePath(chatId, chatType, message.id);
                    if (message.fileLocalPath != null) {
                        File f = new File(message.fileLocalPath);
                        if (! f.exists()) {
                            removeFileRecord(chatId, chatType, message.id);
                            message.fileLocalPath = null;
                        }
                    }
                }
                messages.add(message);
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * Only pushed messages, newest messageId first, at most limit rows. Queued and failed messages
     * come from getPendingMessagesForChat instead.
     */
    public ArrayList<Message> getMessagesForChat(long chatId, int chatType, int limit) {
        ArrayList<Message> messages = new ArrayList<>();

        String query = "SELECT m.messageId, m.tempId, m.message, m.simpleMessage, m.created, m.updated, " +
                "m.isDeleted, m.isPost, m.isFile, m.fileSize, m.fileId, m.isPushed, m.senderUserId, u.firstName, " +
                "u.lastName, u.userName, u.avatar FROM tb_messages as m LEFT JOIN tb_users as u ON m.senderUserId = u.userId " +
                "WHERE m.chatId = " + chatId + " AND m.chatType = " + chatType + " AND m.isPushed = 1 ORDER BY m.messageId DESC LIMIT 0," + limit + ";";
        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToPosition(-1);

            Message message;
            while (cursor.moveToNext()) {
                message = new Message();
                message.id = cursor.getLong(cursor.getColumnIndex("messageId"));
                message.tempId = cursor.getLong(cursor.getColumnIndex("tempId"));
                message.message = cursor.getString(cursor.getColumnIndex("message"));
                message.simpleMessage = cursor.getString(cursor.getColumnIndex("simpleMessage"));
                message.created = cursor.getString(cursor.getColumnIndex("created"));
                message.updated = cursor.getString(cursor.getColumnIndex("updated"));
                message.isDeleted = cursor.getInt(cursor.getColumnIndex("isDeleted"));
                message.isPost = cursor.getInt(cursor.getColumnIndex("isPost"));
                message.isPushed = cursor.getInt(cursor.getColumnIndex("isPushed"));
                message.isFile = cursor.getInt(cursor.getColumnIndex("isFile"));
                message.fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));
                message.fileId = cursor.getLong(cursor.getColumnIndex("fileId"));
                message.senderUserId = cursor.getLong(cursor.getColumnIndex("senderUserId"));
                message.senderFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
                message.senderLastName = cursor.getString(cursor.getColumnIndex("lastName"));
                message.senderUserName = cursor.getString(cursor.getColumnIndex("userName"));
                message.senderAvatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
                message.chatId = chatId;
                message.chatType = chatType;
                if (message.isFile()) {
                    message.fileLocalPath = getLocalFilePath(chatId, chatType, message.id);
                    if (message.fileLocalPath != null) {
                        File f = new File(message.fileLocalPath);
                        if (! f.exists()) {
                            removeFileRecord(chatId, chatType, message.id);
                            message.fileLocalPath = null;
                        }
                    }
                }
                messages.add(message);
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * Next page of messages older than fromMessageId, newest first. A fromMessageId of 0 yields an
     * empty list without querying. Rows with a NULL messageId never match, since a comparison with
     * NULL is not true.
     */
    public ArrayList<Message> getMessagesForChat(long chatId, int chatType, long fromMessageId, int limit) {
        ArrayList<Message> messages = new ArrayList<>();
        if (fromMessageId != 0) {
            String query = "SELECT m.messageId, m.tempId, m.message, m.simpleMessage, m.created, m.updated, " +
                    "m.isDeleted, m.isPost, m.isFile, m.fileSize, m.fileId, m.isPushed, m.senderUserId, u.firstName, " +
                    "u.lastName, u.userName, u.avatar FROM tb_messages as m LEFT JOIN tb_users as u ON m.senderUserId = u.userId " +
                    "WHERE m.chatId = " + chatId + " AND m.chatType = " + chatType + " AND m.messageId < " + fromMessageId + " ORDER BY m.messageId DESC LIMIT 0," + limit + ";";
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToPosition(-1);

                Message message;
                while (cursor.moveToNext()) {
                    message = new Message();
                    message.id = cursor.getLong(cursor.getColumnIndex("messageId"));
                    message.tempId = cursor.getLong(cursor.getColumnIndex("tempId"));
                    message.message = cursor.getString(cursor.getColumnIndex("message"));
                    message.simpleMessage = cursor.getString(cursor.getColumnIndex("simpleMessage"));
                    message.created = cursor.getString(cursor.getColumnIndex("created"));
                    message.updated = cursor.getString(cursor.getColumnIndex("updated"));
                    message.isDeleted = cursor.getInt(cursor.getColumnIndex("isDeleted"));
                    message.isPost = cursor.getInt(cursor.getColumnIndex("isPost"));
                    message.isPushed = cursor.getInt(cursor.getColumnIndex("isPushed"));
                    message.isFile = cursor.getInt(cursor.getColumnIndex("isFile"));
                    message.fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));
                    message.fileId = cursor.getLong(cursor.getColumnIndex("fileId"));
                    message.senderUserId = cursor.getLong(cursor.getColumnIndex("senderUserId"));
                    message.senderFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
                    message.senderLastName = cursor.getString(cursor.getColumnIndex("lastName"));
                    message.senderUserName = cursor.getString(cursor.getColumnIndex("userName"));
                    message.senderAvatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
                    message.chatId = chatId;
                    message.chatType = chatType;
                    if (message.isFile()) {
                        message.fileLocalPath = getLocalFilePath(chatId, chatType, message.id);
                        if (message.fileLocalPath != null) {
                            File f = new File(message.fileLocalPath);
                            if (! f.exists()) {
                                removeFileRecord(chatId, chatType, message.id);
                                message.fileLocalPath = null;
                            }
                        }
                    }
                    messages.add(message);
                }
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * With MAX(m.messageId) and GROUP BY, SQLite takes the bare m.* and u.* columns from the row
     * holding the highest messageId, so they describe the latest message. The message chatType
     * test sits in WHERE with an IS NULL branch, so a group with no messages still yields one row.
     * In that case messageId reads as 0 and latestMessage stays null.
     */
    public Chat getGroupChatWLM(long chatId) {
        Chat chat = null;

        String query = "SELECT c.chatId, c.lastMsgTimestamp, c.isMute, g.groupName, g.groupPurpose, " +
                "g.created as gCreated, g.updated as gUpdated, g.createdBy, " +
                "MAX(m.messageId) as messageId, m.tempId, m.message, m.simpleMessage, m.created, m.updated, " +
                "m.isDeleted, m.isPost, m.isFile, m.senderUserId, u.firstName, u.lastName, u.avatar, " +
                "(SELECT COUNT(*) FROM tb_messages as um WHERE um.chatId = c.chatId AND um.chatType = c.chatType AND um.isRead = 0) as unreadCount " +
                "FROM tb_chats as c " +
                "LEFT JOIN tb_groups as g ON c.chatId = g.groupId " +
                "LEFT JOIN tb_messages as m ON c.chatId = m.chatId " +
                "LEFT JOIN tb_users as u ON m.senderUserId = u.userId " +
                "WHERE c.chatId = " + chatId + " AND c.chatType = 1 AND (m.chatType = 1 OR m.chatType is NULL) " +
                "GROUP BY c.chatId;";


        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                chat = new Chat();
                chat.id = cursor.getLong(cursor.getColumnIndex("chatId"));
                chat.type = Chat.GROUP;
                chat.lastMessageTimeStamp = cursor.getString(cursor.getColumnIndex("lastMsgTimestamp"));
                chat.isMuted = cursor.getInt(cursor.getColumnIndex("isMute"));
                chat.title = cursor.getString(cursor.getColumnIndex("groupName"));
                chat.created = cursor.getString(cursor.getColumnIndex("gCreated"));
                chat.updated = cursor.getString(cursor.getColumnIndex("gUpdated"));
                chat.createdByUserId = cursor.getLong(cursor.getColumnIndex("createdBy"));
                chat.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));

                long lastMessageId = cursor.getLong(cursor.getColumnIndex("messageId"));
                if (lastMessageId > 0) {
                    Message message = new Message();
                    message.id = lastMessageId;
                    message.tempId = cursor.getLong(cursor.getColumnIndex("tempId"));
                    message.message = cursor.getString(cursor.getColumnIndex("message"));
                    message.simpleMessage = cursor.getString(cursor.getColumnIndex("simpleMessage"));
                    message.created = cursor.getString(cursor.getColumnIndex("created"));
                    message.updated = cursor.getString(cursor.getColumnIndex("updated"));
                    message.isDeleted = cursor.getInt(cursor.getColumnIndex("isDeleted"));
                    message.isPost = cursor.getInt(cursor.getColumnIndex("isPost"));
                    message.isFile = cursor.getInt(cursor.getColumnIndex("isFile"));
                    message.senderUserId = cursor.getLong(cursor.getColumnIndex("senderUserId"));
                    message.senderFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
                    message.senderLastName = cursor.getString(cursor.getColumnIndex("lastName"));
                    message.senderAvatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));

                    chat.latestMessage = message;
                }
            }
            cursor.close();
        }
        return chat;
    }

    /**
     * Same shape as getGroupChatWLM, but the message chatType filter is in the join condition. A
     * contact chat with no messages therefore still returns its row, with messageId read as 0.
     * Both profiles come from tb_users: the contact's own profile uses the c-prefixed aliases and
     * the sender's uses the plain names.
     */
    public Chat getContactChatWLM(long chatId) {
        Chat chat = null;

        String query = "SELECT c.chatId, c.lastMsgTimestamp, c.isMute,u.userId as cUserId, u.userName as cUserName, " +
                "u.firstName as cFirstName, u.lastName as cLastName, u.avatar as cAvatar, MAX(m.messageId) as messageId, " +
                "m.tempId, m.message, m.simpleMessage, m.created, m.updated, m.isDeleted, m.isPost, m.isFile, " +
                "m.senderUserId, s.firstName, s.lastName, s.avatar, " +
                "(SELECT COUNT(*) FROM tb_messages as um WHERE um.chatId = c.chatId AND um.chatType = c.chatType AND um.isRead = 0) as unreadCount " +
                "FROM tb_chats as c " +
                "LEFT JOIN tb_users as u ON c.chatId = u.contactId " +
                "LEFT JOIN tb_messages as m ON c.chatId = m.chatId AND m.chatType = 2 " +
                "LEFT JOIN tb_users as s ON m.senderUserId = s.userId " +
                "WHERE c.chatId = " + chatId + " AND c.chatType = 2 " +
                "GROUP BY c.chatId;";

        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                chat = new Chat();
                chat.id = cursor.getLong(cursor.getColumnIndex("chatId"));
                chat.type = Chat.CONTACT;
                chat.lastMessageTimeStamp = cursor.getString(cursor.getColumnIndex("lastMsgTimestamp"));
                chat.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
                chat.isMuted = cursor.getInt(cursor.getColumnIndex("isMute"));
                chat.userId = cursor.getLong(cursor.getColumnIndex("cUserId"));
                chat.avatarUrl = cursor.getString(cursor.getColumnIndex("cAvatar"));
                String firstName = cursor.getString(cursor.getColumnIndex("cFirstName"));
                String lastName = cursor.getString(cursor.getColumnIndex("cLastName"));
                // Missing name parts become empty strings and the result is trimmed, so a contact
                // with both names null gets "" rather than " ".
                chat.title = ((firstName != null ? Utils.capitalizeFirstLetter(firstName) : "") + " " + (lastName != null ? Utils.capitalizeFirstLetter(lastName) : "")).trim();

                long lastMessageId = cursor.getLong(cursor.getColumnIndex("messageId"));
                if (lastMessageId > 0) {
                    Message message = new Message();
                    message.id = lastMessageId;
                    message.tempId = cursor.getLong(cursor.getColumnIndex("tempId"));
                    message.message = cursor.getString(cursor.getColumnIndex("message"));
                    message.simpleMessage = cursor.getString(cursor.getColumnIndex("simpleMessage"));
                    message.created = cursor.getString(cursor.getColumnIndex("created"));
                    message.updated = cursor.getString(cursor.getColumnIndex("updated"));
                    message.isDeleted = cursor.getInt(cursor.getColumnIndex("isDeleted"));
                    message.isPost = cursor.getInt(cursor.getColumnIndex("isPost"));
                    message.isFile = cursor.getInt(cursor.getColumnIndex("isFile"));
                    message.senderUserId = cursor.getLong(cursor.getColumnIndex("senderUserId"));
                    message.senderFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
                    message.senderLastName = cursor.getString(cursor.getColumnIndex("lastName"));
                    message.senderAvatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));

                    chat.latestMessage = message;
                }
            }
            cursor.close();
        }
        return chat;
    }

    public User getUserProfile(long userId) {
        User user = null;
        Cursor cursor = mDatabase.query("tb_users", null, "userId = " + userId, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            user = new User();
            user.id = cursor.getLong(cursor.getColumnIndex("userId"));
            user.contactId = cursor.getLong(cursor.getColumnIndex("contactId"));
            user.userName = cursor.getString(cursor.getColumnIndex("userName"));
            user.firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            user.lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            user.about = cursor.getString(cursor.getColumnIndex("about"));
            user.organizationRole = cursor.getString(cursor.getColumnIndex("orgRole"));
            user.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
            user.email = cursor.getString(cursor.getColumnIndex("email"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return user;
    }

    public User getUserFromContactId(long contactId) {
        User user = null;
        Cursor cursor = mDatabase.query("tb_users", null, "contactId = " + contactId, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                user = new User();
                user.id = cursor.getLong(cursor.getColumnIndex("userId"));
                user.contactId = cursor.getLong(cursor.getColumnIndex("contactId"));
                user.userName = cursor.getString(cursor.getColumnIndex("userName"));
                user.firstName = cursor.getString(cursor.getColumnIndex("firstName"));
                user.lastName = cursor.getString(cursor.getColumnIndex("lastName"));
                user.about = cursor.getString(cursor.getColumnIndex("about"));
                user.organizationRole = cursor.getString(cursor.getColumnIndex("orgRole"));
                user.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
                user.email = cursor.getString(cursor.getColumnIndex("email"));
            }
            cursor.close();
        }
        return user;
    }

    private void updateEditedMessage(long chatId, int chatType, long messageId, String updated, String message, String simpleMessage, int isDeleted) {
        ContentValues v1 = new ContentValues();
        if (isDeleted == 0) {
            v1.put("isDeleted", isDeleted);
            v1.put("updated", updated);
        } else if (message != null && simpleMessage != null) {
            v1.put("message", message);
            v1.put("simpleMessage", simpleMessage);
            v1.put("updated", updated);
        }
        mDatabase.update("tb_messages", v1, "chatId = " + chatId + " AND chatType = " + chatType + " AND messageId = " + messageId, null);
    }

    public void updateDeletedMessage(long chatId, int chatType, long messageId, String updated) {
        updateEditedMessage(chatId, chatType, messageId, updated, null, null, 0);
    }

    public void updateEditedMessage(long chatId, int chatType, long messageId, String updated, String message, String simpleMessage) {
        updateEditedMessage(chatId, chatType, messageId, updated, message, simpleMessage, 1);
    }

    /**
     * Returns 0 for an empty chat. SQLite sorts NULL first in ascending order and a NULL messageId
     * reads as 0, so any such row also makes this return 0.
     */
    public long getOldestMessageId(long chatId, int chatType) {
        long id = 0;

        Cursor cursor = mDatabase.rawQuery("SELECT messageId FROM tb_messages WHERE chatId = " + chatId + " AND  chatType = " + chatType + " ORDER BY messageId ASC LIMIT 0, 1", null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Returns 0 for an empty chat. NULL messageIds sort last here, so they are returned, as 0,
     * only when no row has an id.
     */
    public long getLatestMessageId(long chatId, int chatType) {
        long id = 0;

        Cursor cursor = mDatabase.rawQuery("SELECT messageId FROM tb_messages WHERE chatId = " + chatId + " AND  chatType = " + chatType + " ORDER BY messageId DESC LIMIT 0, 1", null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Returns false when the chat has no row.
     */
    public boolean isChatMute(long chatId, int chatType) {
        int isMute = 0;

        Cursor cursor = mDatabase.query("tb_chats", new String[]{"isMute"}, "chatId = " + chatId + " AND chatType = " + chatType, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                isMute = cursor.getInt(0);
            }
            cursor.close();
        }
        return isMute == 1;
    }

    public void muteChat(long chatId, int chatType, int status) {
        ContentValues v = new ContentValues();
        v.put("isMute", status);
        mDatabase.update("tb_chats", v, "chatId = " + chatId + " AND chatType = " + chatType, null);
    }

    /**
     * ContentValues binds the boolean as 1 or 0, which matches the isMute == 1 test in isChatMute.
     */
    public void toggleMuteForAllChats(boolean status, int chatType) {
        ContentValues v = new ContentValues();
        v.put("isMute", status);
        // chatType 9 applies to all chats
        mDatabase.update("tb_chats", v, chatType != Chat.ANY ? "chatType = " + chatType : null, null);
    }

    /**
     * Whether a draft exists is judged by a non-null stored message; the draft is then inserted or
     * updated to match.
     */
    public void saveDraftMessage(String message, long chatId, long chatType) {
        String dm = getDraftedMessage(chatId, chatType);
        if (dm == null) {
            insertDraft(message, chatId, chatType);
        } else {
            updateDraft(message, chatId, chatType);
        }
    }

    private void insertDraft(String message, long chatId, long chatType) {
        ContentValues v = new ContentValues();
        v.put("chatId", chatId);
        v.put("chatType", chatType);
        v.put("message", message);
        mDatabase.insert("tb_drafts", null, v);
    }

    private void updateDraft(String message, long chatId, long chatType) {
        ContentValues v = new ContentValues();
        v.put("message", message);
        mDatabase.update("tb_drafts", v, "chatId = " + chatId + " AND chatType = " + chatType, null);
    }

    public void deleteDraft(long chatId, long chatType) {
        mDatabase.delete("tb_drafts", "chatId = " + chatId + " AND chatType = " + chatType, null);
    }

    public String getDraftedMessage(long chatId, long chatType) {
        String dm = null;
        Cursor cursor = mDatabase.query("tb_drafts", new String[]{"message"}, "chatId = " + chatId + " AND chatType = " + chatType, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                dm = cursor.getString(cursor.getColumnIndex("message"));
            }
            cursor.close();
        }
        return dm;
    }

    /**
     * Chat rows, messages and drafts are matched on the (chatId, chatType) pair. The group row and
     * its participants are removed only for groups, where chatId is the groupId.
     */
    public void removeChat(long chatId, int chatType) {
        // Delete Group
        if (chatType == Chat.GROUP) {
            mDatabase.delete("tb_groups", "groupId = " + chatId, null);
            removeAllParticipants(chatId);
        }
        mDatabase.delete("tb_chats", "chatId = " + chatId + " AND chatType = " + chatType, null);
        mDatabase.delete("tb_messages", "chatId = " + chatId + " AND chatType = " + chatType, null);
        mDatabase.delete("tb_drafts", "chatId = " + chatId + " AND chatType = " + chatType, null);
    }

    /**
     * Returns false when the chat has no row.
     */
    public boolean isChatFullyLoaded(long chatId, int chatType) {
        boolean isLoaded = false;
        Cursor cursor = mDatabase.query("tb_chats", new String[]{"isLoadedToEnd"}, "chatId = " + chatId + " AND chatType = " + chatType, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                isLoaded = cursor.getInt(0) == 1;
            } else {
                isLoaded = false;
            }
            cursor.close();
        }
        return isLoaded;
    }

    public void markChatAsFullyLoaded(long id, int type) {
        ContentValues v = new ContentValues();
        v.put("isLoadedToEnd", 1);
        mDatabase.update("tb_chats", v, "chatId = " + id + " AND chatType = " + type, null);
    }

    /**
     * Participants are upserted only when at least one group field changed. Participants missing
     * from the list are kept; removals go through removeParticipant or removeAllParticipants.
     */
    public void updateGroupInfo(Group group) {
        ContentValues v = new ContentValues();
        if (!TextUtils.isEmpty(group.title)) {
            v.put("groupName", group.title);
        }
        if (group.purpose != null) {
            v.put("groupPurpose", group.purpose);
        }
        if (group.updated != null) {
            v.put("updated", group.updated);
        }
        if (v.size() > 0) {
            mDatabase.update("tb_groups", v, "groupId = " + group.id, null);

            if(group.participants != null) {
                for (Participant p : group.participants) {
                    insertParticipant(group.id, p.id, p.isAdmin);
                }
            }
        }
    }

    public void removeAllParticipants(long groupId) {
        mDatabase.delete("tb_group_participants", "groupId = " + groupId, null);
    }

    public void removeParticipant(long groupId, long participantId) {
        mDatabase.delete("tb_group_participants", "groupId = " + groupId + " AND userId = " + participantId, null);
    }

    /**
     * Upsert keyed by (groupId, userId). An existing row only has isAdmin rewritten.
     */
    public void insertParticipant(long groupId, long participantId, boolean isAdmin) {
        ContentValues v = new ContentValues();
        v.put("isAdmin", isAdmin ? 1 : 0);
        if (doesParticipantExist(groupId, participantId)) {
            mDatabase.update("tb_group_participants", v, "groupId = " + groupId + " AND userId = " + participantId, null);
        } else {
            v.put("groupId", groupId);
            v.put("userId", participantId);
            mDatabase.insert("tb_group_participants", null, v);
        }
    }

    private boolean doesParticipantExist(long groupId, long participantId) {
        boolean doesExist = false;
        Cursor cursor = mDatabase.query("tb_group_participants", new String[]{"userId"}, "groupId = " + groupId + " AND userId = " + participantId, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                doesExist = true;
            } else {
                doesExist = false;
            }
            cursor.close();
        }
        return doesExist;
    }

    /**
     * The LEFT JOIN keeps participants with no tb_users row. Their name fields come back null, and
     * their NULL fullName sorts first. groupRole is "admin" only when isAdmin is 1.
     */
    public ArrayList<User> getGroupParticipants(long groupId) {
        ArrayList<User> participants = new ArrayList<>();

        String query = "SELECT p.userId, p.isAdmin, u.firstName, u.lastName,(u.firstName || ' ' || u.lastName) as fullName, u.userName, u.email, u.avatar, u.about " +
                "FROM tb_group_participants as p LEFT JOIN tb_users as u ON p.userId = u.userId " +
                "WHERE p.groupId = " + groupId + " ORDER BY fullName ASC";
        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);

                User p;
                while (cursor.moveToNext()) {
                    p = new User();
                    p.id = cursor.getLong(cursor.getColumnIndex("userId"));
                    p.firstName = cursor.getString(cursor.getColumnIndex("firstName"));
                    p.lastName = cursor.getString(cursor.getColumnIndex("lastName"));
                    p.userName = cursor.getString(cursor.getColumnIndex("userName"));
                    p.email = cursor.getString(cursor.getColumnIndex("email"));
                    p.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
                    p.about = cursor.getString(cursor.getColumnIndex("about"));
                    p.groupRole = cursor.getInt(cursor.getColumnIndex("isAdmin")) == 1 ? "admin" : "user";
                    participants.add(p);
                }
            }
            cursor.close();
        }
        return participants;
    }

    /**
     * Returns null for any chatType other than group or contact, and when the group or contact is
     * unknown.
     */
    public String getChatTitle(long chatId, int chatType) {
        String chatTitle = null;
        switch (chatType) {
            case Chat.GROUP:
                Chat g = getGroupInfo(chatId);
                if (g != null) {
                    chatTitle = g.title;
                }
                break;
            case Chat.CONTACT:
                User u = getUserFromContactId(chatId);
                if (u != null) {
                    chatTitle = u.getFullName();
                }
                break;
        }
        return chatTitle;
    }

    /**
     * An unknown userId counts as invalid.
     */
    public boolean isValidUser(long userId) {
        boolean isValid = false;

        Cursor cursor = mDatabase.query("tb_users", new String[]{"isValid"}, "userId = " + userId, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                isValid = cursor.getInt(0) == 1;
            } else {
                isValid = false;
            }
            cursor.close();
        }
        return isValid;
    }

    /**
     * Looks up by contactId rather than userId; an unknown contact counts as inactive.
     */
    public boolean isActiveContact(long contactId) {
        boolean isActive = false;

        Cursor cursor = mDatabase.query("tb_users", new String[]{"isValid"}, "contactId = " + contactId, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                isActive = cursor.getInt(0) == 1;
            } else {
                isActive = false;
            }
            cursor.close();
        }
        return isActive;
    }

    public void deleteMessage(long messageId, long chatId, int chatType) {
        mDatabase.delete("tb_messages", "messageId = " + messageId + " AND chatId = " + chatId + " AND chatType = " + chatType, null);
    }

    /**
     * Matches on tempId, unlike deleteMessage, which matches on the server messageId.
     */
    public void deleteFailedMessage(long tempId, long chatId, int chatType) {
        mDatabase.delete("tb_messages", "tempId = " + tempId + " AND chatId = " + chatId + " AND chatType = " + chatType, null);
    }

    /**
     * Moves only queued rows (isPushed 0) to failed (-1); pushed and already failed rows are left
     * alone.
     */
    public void markUnsentMessagesAsFail() {
        ContentValues v = new ContentValues();
        v.put("isPushed", -1);
        mDatabase.update("tb_messages", v, "isPushed = 0", null);
    }

    public void clearTeam() {
        mDatabase.delete("tb_users", null, null);
    }

    /**
     * A contactId of 0 or less leaves the stored contactId unchanged; isValid is always written.
     */
    public void updateContactId(long userId, long contactId, int isValid) {
        ContentValues v = new ContentValues();
        if (contactId > 0) {
            v.put("contactId", contactId);
        }
        v.put("isValid", isValid);
        mDatabase.update("tb_users", v, "userId = " + userId, null);
    }

    /**
     * Only the four listed roles are stored. Empty or other values are ignored and the saved role
     * stays as it was.
     */
    public void updateMyRole(String organizationRole) {
        if (! TextUtils.isEmpty(organizationRole)) {
            switch (organizationRole) {
                case "user":
                case "admin":
                case "owner":
                case "restricted":
                    ContentValues v = new ContentValues();
                    v.put("orgRole", organizationRole);
                    mDatabase.update("tb_login", v, null, null);
                    break;
            }

        }
    }

    /**
     * The snake_case map keys map to the camelCase columns. A key present with a null value stores
     * NULL, and absent keys leave their column unchanged.
     */
    public void updateProfile(long userId, HashMap<String, String> valueMap) {
        ContentValues v = new ContentValues();

        if (valueMap.containsKey("avatar")) {
            v.put("avatar", valueMap.get("avatar"));
        }
        if (valueMap.containsKey("first_name")) {
            v.put("firstName", valueMap.get("first_name"));
        }
        if (valueMap.containsKey("last_name")) {
            v.put("lastName", valueMap.get("last_name"));
        }
        if (valueMap.containsKey("about")) {
            v.put("about", valueMap.get("about"));
        }
        mDatabase.update("tb_users", v, "userId = " + userId, null);
    }

}
