package com.lordalor.s3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.lordalor.models.Chat;

import java.io.File;

/**
 * Access to the app's S3 bucket: the transfer clients, the object keys and public URLs of
 * avatars and chat files, and the local folders files are kept in.
 *
 * Keys: {orgId}/avatars/{fileName}, {orgId}/groups/{groupId}/{fileName}, {orgId}/contacts/{contactId}/{fileName}.
 * Public URLs are path-style: {endpoint}/{bucket}/{key}.
 */
public class S3Helper
{
    /**
     * The bucket name is used both for transfers and inside the public URLs.
     */
    public static final String BUCKET = "lordalor";

    // The endpoint (a URL without a trailing slash) and keys can be set with Java system properties
    private static final String PROPERTY_ENDPOINT = "lordalor.s3.endpoint";
    private static final String PROPERTY_ACCESS_KEY = "lordalor.s3.accessKey";
    private static final String PROPERTY_SECRET_KEY = "lordalor.s3.secretKey";
    private static final String DEFAULT_ENDPOINT = "https://s3.amazonaws.com";
    private static final String DEFAULT_ACCESS_KEY = "YOUR_AWS_ACCESS_KEY";
    private static final String DEFAULT_SECRET_KEY = "YOUR_AWS_SECRET_KEY";

    // Local folders under the external storage
    private static final String LOCAL_FOLDER = "Lordalor";
    private static final String LOCAL_SENT_FOLDER = "Sent";

    private static S3Helper instance = null;

    private AmazonS3Client mS3Client;
    private TransferManager mTransferManager;

    private S3Helper()
    {
        // Keys and endpoint are read once, when the singleton is built. getObjectUrl reads the
        // endpoint property on every call, so set it before the first getInstance.
        mS3Client = new AmazonS3Client(new BasicAWSCredentials(
                System.getProperty(PROPERTY_ACCESS_KEY, DEFAULT_ACCESS_KEY),
                System.getProperty(PROPERTY_SECRET_KEY, DEFAULT_SECRET_KEY)));
        mS3Client.setEndpoint(getEndpoint());
        // Path-style access puts the bucket in the path, which matches the
        // {endpoint}/{bucket}/{key} shape of getObjectUrl.
        mS3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
    }

    /**
     * Lazily built and synchronized, so concurrent first calls share one client.
     */
    public static synchronized S3Helper getInstance()
    {
        if (instance == null)
        {
            instance = new S3Helper();
        }
        return instance;
    }

    /**
     * TransferUtility for chat file uploads and downloads; its transfers are kept by id across instances
     */
    public TransferUtility getTransferUtility(Context context)
    {
        // A new TransferUtility is made on every call, built on the application context so it
        // holds no activity.
        return new TransferUtility(mS3Client, context.getApplicationContext());
    }

    /**
     * TransferManager for avatar uploads
     */
    public synchronized TransferManager getTransferManager(Context context)
    {
        // Built once and reused for every avatar upload.
        if (mTransferManager == null)
        {
            mTransferManager = new TransferManager(mS3Client);
        }
        return mTransferManager;
    }

    //------------------------------ keys --------------------------------//

    public static String getUserAvatarUploadPath(long orgId, String fileName)
    {
        return orgId + "/avatars/" + fileName;
    }

    /**
     * Key of a file sent in a chat
     *
     * @param chatType 1 for a group, 2 for a contact
     */
    public static String getChatFilePath(long orgId, long chatId, int chatType, String fileName)
    {
        // Any type other than Chat.GROUP is filed under contacts. For example, org 7, group 42 and
        // "a.jpg" give "7/groups/42/a.jpg".
        return orgId + (chatType == Chat.GROUP ? "/groups/" : "/contacts/") + chatId + "/" + fileName;
    }

    //------------------------------ public URLs --------------------------------//

    /**
     * Public URL of an uploaded avatar, stored as the user's avatar. The file name is not encoded:
     * readers encode it (Utils.encodeAvatarUrl).
     */
    public static String getFormattedAvatarUrl(long orgId, String fileName)
    {
        return getObjectUrl(getUserAvatarUploadPath(orgId, fileName));
    }

    /**
     * Public URL an image sent in a group chat is shown from (no separate thumbnail is made: the image itself)
     */
    public static String getFormattedGroupFileThumbUrl(long orgId, long chatId, String fileName)
    {
        // The name is encoded for the URL only, so "my pic.jpg" becomes "my%20pic.jpg". The stored
        // key keeps the plain name.
        return getObjectUrl(getChatFilePath(orgId, chatId, Chat.GROUP, Uri.encode(fileName)));
    }

    /**
     * Public URL an image sent in a contact chat is shown from (no separate thumbnail is made: the image itself)
     */
    public static String getFormattedContactFileThumbUrl(long orgId, long chatId, String fileName)
    {
        return getObjectUrl(getChatFilePath(orgId, chatId, Chat.CONTACT, Uri.encode(fileName)));
    }

    private static String getObjectUrl(String key)
    {
        return getEndpoint() + "/" + BUCKET + "/" + key;
    }

    private static String getEndpoint()
    {
        return System.getProperty(PROPERTY_ENDPOINT, DEFAULT_ENDPOINT);
    }

    //------------------------------ local files --------------------------------//

    /**
     * Local folder for chat files, created if missing
     *
     * @param isSent true for files taken on this device to be sent (camera shots), false for downloads
     */
    public static String getLocalFolderPath(boolean isSent)
    {
        File folder = new File(Environment.getExternalStorageDirectory(), LOCAL_FOLDER);
        if (isSent)
        {
            folder = new File(folder, LOCAL_SENT_FOLDER);
        }

        if (!folder.exists())
        {
            // The result of mkdirs is not checked, so the path is returned even if the folder
            // could not be made.
            folder.mkdirs();
        }
        return folder.getPath();
    }
}
