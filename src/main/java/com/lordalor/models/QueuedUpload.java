/*
 * Plain holder for one pending file upload: target chat, upload and temporary ids, users involved
 * and the local file.
 */
package com.lordalor.models;

public class QueuedUpload {

    public long chatId;
    public int chatType;
    public String chatTitle;

    public int uploadId;
    public long tempId;

    public long userId;
    public long contactUserId;

    public long fileSize;
    public String fileName;
    public String localFilePath;

}
