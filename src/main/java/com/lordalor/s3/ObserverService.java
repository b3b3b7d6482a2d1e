package com.lordalor.s3;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Message;
import com.lordalor.models.MyCreds;
import com.lordalor.models.NewMessageResponse;
import com.lordalor.models.QueuedUpload;
import com.lordalor.models.User;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyRequests;
import com.lordalor.utils.Broadcasts;

import java.io.File;
import java.util.HashMap;

/**
 * Bound service running the chat file transfers, so they outlive the screen that started them.
 * Downloads are recorded as local files of their messages; an upload is sent as a file message once stored.
 */
public class ObserverService extends Service
{
    /**
     * The binder returns this object itself, so it only works for clients in the same process,
     * which then call the service's methods directly.
     */
    private final IBinder mBinder = new ObserverBinder();

    // Running downloads: chat -> (message id -> transfer id)
    private HashMap<String, HashMap<Long, Integer>> mDownloadMap = new HashMap<>();

    /**
     * Local binder that hands the bound client this service instance.
     */
    public class ObserverBinder extends Binder
    {
        public ObserverService getService()
        {
            return ObserverService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Starts downloading the file of a message into the local downloads folder, under its chat's key as in the bucket
     *
     * @return id of the transfer (TransferUtility.getTransferById), or 0 if it could not start
     */
    public int addDownloadToQueue(final Message message, final long chatId, final int chatType)
    {
        // Without credentials or a message nothing starts, and 0 is returned; callers still hand
        // that id on.
        final MyCreds creds = MyCreds.getInstance(this);
        if (creds == null || message == null)
        {
            return 0;
        }

        // The local file mirrors the chat's key under the downloads folder, but only the last path
        // part of the message text is its name. For example, message "a/b.png" in group 42 of org
        // 7 is fetched from key 7/groups/42/a/b.png into {downloads}/7/groups/42/b.png.
        final File file = new File(S3Helper.getLocalFolderPath(false), S3Helper.getChatFilePath(creds.mOrgId, chatId,
                chatType, new File(message.message).getName()));
        TransferObserver observer = S3Helper.getInstance().getTransferUtility(this).download(S3Helper.BUCKET,
                S3Helper.getChatFilePath(creds.mOrgId, chatId, chatType, message.message), file);
        // The transfer id is what the chat screen later looks up with getTransferById, and what it
        // cancels.
        final int downloadId = observer.getId();

        // A chat gets its inner map on its first download. A second download of the same message
        // replaces the stored transfer id.
        HashMap<Long, Integer> chatDownloads = mDownloadMap.get(getChatKey(chatId, chatType));
        if (chatDownloads == null)
        {
            chatDownloads = new HashMap<>();
            mDownloadMap.put(getChatKey(chatId, chatType), chatDownloads);
        }
        chatDownloads.put(message.id, downloadId);

        // Only state changes drive the bookkeeping. Progress and error callbacks are left empty.
        observer.setTransferListener(new TransferListener()
        {
            @Override
            public void onStateChanged(int id, TransferState state)
            {
                // The file record is written before the entry is dropped, so a chat never finds
                // the message neither running nor stored.
                if (state == TransferState.COMPLETED)
                {
                    SqlManager sqlManager = SqlManager.getInstance(ObserverService.this);
                    sqlManager.openDatabase();
                    sqlManager.addFileRecord(creds.mOrgId, chatId, chatType, message.id, message.message, file.getPath());
                    sqlManager.closeDatabase();
                    removeDownload(chatId, chatType, message.id);
                }

                else if (state == TransferState.FAILED || state == TransferState.CANCELED)
                {
                    // A failed or canceled download leaves no file record, so the next tap
                    // downloads again.
                    removeDownload(chatId, chatType, message.id);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
            {
            }

            @Override
            public void onError(int id, Exception ex)
            {
            }
        });

        return downloadId;
    }

    /**
     * Running downloads of a chat
     *
     * @return message id -> transfer id, or null if the chat has none
     */
    public HashMap<Long, Integer> getDownloadMapForChat(long chatId, int chatType)
    {
        // This is the service's own map, not a copy, and it is null for a chat with no downloads
        // yet. ChatActivity copies it.
        return mDownloadMap.get(getChatKey(chatId, chatType));
    }

    /**
     * Uploads a file to a chat's folder, then sends it to the chat as a file message
     */
    public void addUploadToQueue(File file, long chatId, int chatType, long contactUserId, String chatTitle)
    {
        // The temp id defaults to the current time in milliseconds.
        addUploadToQueue(file, chatId, chatType, contactUserId, chatTitle, System.currentTimeMillis());
    }

    /**
     * Uploads a file to a chat's folder, then sends it to the chat as a file message
     *
     * @param contactUserId user id of the other side of a contact chat (not used for groups)
     * @param chatTitle     title of a group chat (not used for contacts)
     * @param tempId        temp id of the chat's pending row of the file, given to the sent file message
     * @return id of the transfer (TransferUtility.getTransferById), or 0 if it could not start
     */
    public int addUploadToQueue(File file, long chatId, int chatType, long contactUserId, String chatTitle,
                                long tempId)
    {
        // A missing file or missing credentials returns 0. The chat screen only shows a pending
        // row for ids above 0.
        MyCreds creds = MyCreds.getInstance(this);
        if (creds == null || file == null || !file.exists())
        {
            return 0;
        }

        // Everything the later send needs is captured now, because the message is only sent once
        // the transfer completes.
        final QueuedUpload upload = new QueuedUpload();
        upload.chatId = chatId;
        upload.chatType = chatType;
        upload.chatTitle = chatTitle;
        upload.userId = creds.mUserId;
        upload.contactUserId = contactUserId;
        upload.fileSize = file.length();
        upload.fileName = file.getName();
        upload.localFilePath = file.getPath();
        upload.tempId = tempId;

        // Public, because images are shown from their URL without credentials
        TransferObserver observer = S3Helper.getInstance().getTransferUtility(this).upload(S3Helper.BUCKET,
                S3Helper.getChatFilePath(creds.mOrgId, chatId, chatType, upload.fileName), file,
                CannedAccessControlList.PublicRead);
        // The upload id is the transfer id that ChatActivity observes with getTransferById for its
        // progress row.
        upload.uploadId = observer.getId();

        observer.setTransferListener(new TransferListener()
        {
            @Override
            public void onStateChanged(int id, TransferState state)
            {
                // COMPLETED sends the file message and FAILED shows a toast. A canceled upload
                // does nothing here.
                if (state == TransferState.COMPLETED)
                {
                    sendFileMessage(upload);
                }

                else if (state == TransferState.FAILED)
                {
                    showUploadFailed(upload);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
            {
            }

            @Override
            public void onError(int id, Exception ex)
            {
            }
        });

        return upload.uploadId;
    }

    private void sendFileMessage(final QueuedUpload upload)
    {
        // Credentials are read again at send time. Without them nothing is sent and no toast is
        // shown, although the file stays in the bucket.
        final MyCreds creds = MyCreds.getInstance(this);
        if (creds == null)
        {
            return;
        }

        final long tempId = upload.tempId;
        // The file name is the message text. The flag true and the size mark it as a file message,
        // and it carries no mention list.
        String request = ApiRequests.sendMessageRequest(creds.mOrgName, creds.mTokenId, creds.mUserId,
                upload.contactUserId, upload.fileName, upload.chatType, upload.chatId, upload.chatTitle, tempId,
                true, upload.fileSize, null);

        VolleyRequests.getInstance(this).requestNewMessage(request, upload.chatType,
                new Response.Listener<NewMessageResponse>()
                {
                    @Override
                    public void onResponse(NewMessageResponse response)
                    {
                        // A null or unsuccessful response and a network error both end in the same
                        // toast. The stored object is not removed.
                        if (response != null && response.isSuccess())
                        {
                            saveSentFile(creds, upload, tempId, response);
                        }

                        else
                        {
                            showUploadFailed(upload);
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        showUploadFailed(upload);
                    }
                });
    }

    /**
     * Stores the sent file message locally (with its file, already on this device) and tells the open screens
     * about it (the server publishes it under the chat's messages in Firebase)
     */
    private void saveSentFile(MyCreds creds, QueuedUpload upload, long tempId, NewMessageResponse response)
    {
        // The server supplies the id, created time and file id; the rest comes from the upload.
        // Created also serves as updated, and the row is own, sent and read.
        Message m = new Message();
        m.id = response.messageId;
        m.tempId = tempId;
        m.message = upload.fileName;
        m.simpleMessage = upload.fileName;
        m.created = response.created;
        m.updated = response.created;
        m.isFile = 1;
        m.fileSize = upload.fileSize;
        m.fileId = response.fileId;
        m.senderUserId = upload.userId;
        m.chatTitle = upload.chatTitle;
        m.chatId = upload.chatId;
        m.chatType = upload.chatType;
        m.isPushed = 1;
        m.isRead = 1;
        m.fileLocalPath = upload.localFilePath;

        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        // The sender's names and avatar come from the local profile; if there is no profile, they
        // stay unset.
        User me = sqlManager.getUserProfile(upload.userId);
        if (me != null)
        {
            m.senderFirstName = me.firstName;
            m.senderLastName = me.lastName;
            m.senderUserName = me.userName;
            m.senderAvatarUrl = me.avatarUrl;
        }
        sqlManager.insertNewMessage(m, upload.chatId, upload.chatType);
        sqlManager.updateLastMessageTimestamp(m.created, upload.chatId, upload.chatType);
        // The file record points at the file already on this device, so tapping the sent message
        // opens it rather than downloading it.
        sqlManager.addFileRecord(creds.mOrgId, upload.chatId, upload.chatType, m.id, upload.fileName,
                upload.localFilePath);
        sqlManager.closeDatabase();

        // The broadcast is sent after the database writes. ChatActivity matches its tempId to
        // replace the pending upload row.
        Broadcasts.getInstance(this).broadcastNewMessage(m);
    }

    private void showUploadFailed(QueuedUpload upload)
    {
        Toast.makeText(this, "Unable to send " + upload.fileName + ", please try again.", Toast.LENGTH_SHORT).show();
    }

    private void removeDownload(long chatId, int chatType, long messageId)
    {
        // An unknown chat is ignored. A chat's inner map is kept even when it becomes empty.
        HashMap<Long, Integer> chatDownloads = mDownloadMap.get(getChatKey(chatId, chatType));
        if (chatDownloads != null)
        {
            chatDownloads.remove(messageId);
        }
    }

    private static String getChatKey(long chatId, int chatType)
    {
        // The type comes first, so a group and a contact with the same id get different keys: type
        // 1, id 42 gives "1:42" and type 2 gives "2:42".
        return chatType + ":" + chatId;
    }
}
