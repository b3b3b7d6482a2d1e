/*
 * Models one chat message in three forms: Jackson JSON from the server, a Firebase write whose
 * timestamp is a server placeholder, and an Android Parcel. Integer flags hold server and local
 * state, and the isX() methods turn them into booleans. Builder fills a single instance field by
 * field, converting boolean arguments into those flags. Fields marked @JsonIgnore track local
 * state such as chat, push, read and download status.
 */
package com.lordalor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.firebase.client.ServerValue;

import java.util.ArrayList;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Parcelable {

    @JsonProperty("id")
    public long id;

    /**
     * Unannotated, so Jackson maps it under the key "tempId".
     */
    public long tempId;

    @JsonProperty("simpledescription")
    public String simpleMessage;

    @JsonProperty("description")
    public String message;

    @JsonProperty("created")
    public String created;

    // explicit so the ignored isUpdated() getter does not hide this property
    @JsonProperty("updated")
    public String updated;

    /**
     * 1 means set and 0 not; isFile() and isPost() test for exactly 1, so any other value reads as
     * false.
     */
    @JsonProperty("is_file")
    public int isFile = 0;

    @JsonProperty("is_post")
    public int isPost = 0;

    /**
     * Inverted flag: isDeleted() is true only when "flag" is 0, so the default 1 means not
     * deleted, and Builder.setIsDeleted(true) stores 0.
     */
    @JsonProperty("flag")
    public int isDeleted = 1;

    @JsonProperty("first_name")
    public String senderFirstName;

    @JsonProperty("last_name")
    public String senderLastName;

    @JsonProperty("avatar")
    public String senderAvatarUrl;

    @JsonProperty("userId")
    public long senderUserId;

    @JsonProperty("username")
    public String senderUserName;

    @JsonProperty("size")
    public long fileSize;

    @JsonProperty("file_id")
    public long fileId;

    @JsonProperty("project_title")
    public String chatTitle;

    /**
     * Set from incoming data via setTimestamp; never parceled, so a Message rebuilt from a Parcel
     * reports 0 from getTimestampLong.
     */
    private Long timestamp;

    @JsonIgnore
    public int chatType;

    @JsonIgnore
    public long chatId;

    @JsonIgnore
    public int isPushed = 0;

    @JsonIgnore
    public int isRead = 0;

    @JsonIgnore
    public String fileLocalPath;

    /**
     * downloadState and downloadProgress are not parceled either; after unparceling they fall back
     * to null and -1.
     */
    @JsonIgnore
    public TransferState downloadState;

    @JsonIgnore
    public int downloadProgress = -1;

    /**
     * Starts as an empty list; the Parcel constructor appends into this same instance with
     * readList.
     */
    @JsonProperty("mentionUserId")
    public ArrayList<Long> mentionIdList = new ArrayList<>();

    /**
     * Serializers call this getter, so a write sends ServerValue.TIMESTAMP for the server to
     * replace with its time, while reads go through setTimestamp.
     */
    public Map<String,String> getTimestamp() {
        return ServerValue.TIMESTAMP;
    }

    /**
     * Kept out of JSON; returns 0 when no timestamp was set.
     */
    @JsonIgnore
    public Long getTimestampLong(){
        return timestamp!=null?timestamp:0L;
    }

    public void setTimestamp(Long creationDate){
        this.timestamp = creationDate;
    }

    /**
     * Empty constructor used by Builder and by Jackson, which needs a no-argument constructor to
     * deserialize.
     */
    public Message(){

    }

    /**
     * Reads in the exact order writeToParcel writes; a field added to one method but not the other
     * shifts every later value.
     */
    protected Message(Parcel in) {
        id = in.readLong();
        tempId = in.readLong();
        simpleMessage = in.readString();
        message = in.readString();
        created = in.readString();
        updated = in.readString();
        isFile = in.readInt();
        isPost = in.readInt();
        isDeleted = in.readInt();
        senderFirstName = in.readString();
        senderLastName = in.readString();
        senderAvatarUrl = in.readString();
        senderUserId = in.readLong();
        senderUserName = in.readString();
        fileSize = in.readLong();
        fileId = in.readLong();
        chatTitle = in.readString();
        chatType = in.readInt();
        chatId = in.readLong();
        isPushed = in.readInt();
        isRead  = in.readInt();
        fileLocalPath = in.readString();
        // The Longs were written with writeList, so they come back through the Long class loader
        // into the preinitialized list.
        in.readList(mentionIdList, Long.class.getClassLoader());
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeLong(tempId);
        parcel.writeString(simpleMessage);
        parcel.writeString(message);
        parcel.writeString(created);
        parcel.writeString(updated);
        parcel.writeInt(isFile);
        parcel.writeInt(isPost);
        parcel.writeInt(isDeleted);
        parcel.writeString(senderFirstName);
        parcel.writeString(senderLastName);
        parcel.writeString(senderAvatarUrl);
        parcel.writeLong(senderUserId);
        parcel.writeString(senderUserName);
        parcel.writeLong(fileSize);
        parcel.writeLong(fileId);
        parcel.writeString(chatTitle);
        parcel.writeInt(chatType);
        parcel.writeLong(chatId);
        parcel.writeInt(isPushed);
        parcel.writeInt(isRead);
        parcel.writeString(fileLocalPath);
        parcel.writeList(mentionIdList);
    }

    @JsonIgnore
    public boolean isDeleted(){
        return isDeleted==0;
    }

    @JsonIgnore
    public boolean isFile(){
        return isFile==1;
    }

    @JsonIgnore
    public boolean isPost(){
        return isPost==1;
    }

    @JsonIgnore
    public boolean isPushed(){
        return isPushed==1;
    }

    @JsonIgnore
    public boolean isRead(){
        return isRead==1;
    }

    /**
     * True only when both strings exist and differ after trimming: created "a " with updated "a"
     * gives false, while "a" with "b" gives true.
     */
    @JsonIgnore
    public boolean isUpdated(){
        return created!=null && updated!=null && !created.trim().equals(updated.trim());
    }

    /**
     * Trims each part and then the result: first name "Ann" with no last name gives "Ann", and
     * both missing give an empty string.
     */
    @JsonIgnore
    public String getFullName(){
        return ((senderFirstName!=null?senderFirstName.trim():"")+" "+(senderLastName!=null?senderLastName.trim():"")).trim();
    }

    /**
     * Writes straight into one Message; build returns that same instance, so setters called after
     * build still change it.
     */
    public static class Builder {

        private Message mMessage;

        public Builder() {
            mMessage = new Message();
        }

        public Builder setId(long id) {
            mMessage.id = id;
            return this;
        }

        public Builder setTempId(long tempId) {
            mMessage.tempId = tempId;
            return this;
        }

        public Builder setSimpleMessage(String simpleMessage) {
            mMessage.simpleMessage = simpleMessage;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage.message = message;
            return this;
        }

        public Builder setCreated(String created) {
            mMessage.created = created;
            return this;
        }

        public Builder setUpdated(String updated) {
            mMessage.updated = updated;
            return this;
        }

        /**
         * Stores 0 for true because the flag counts 0 as deleted.
         */
        public Builder setIsDeleted(boolean isDeleted) {
            mMessage.isDeleted = isDeleted?0:1;
            return this;
        }

        public Builder setIsFile(boolean isFile) {
            mMessage.isFile = isFile?1:0;
            return this;
        }

        public Builder setIsPost(boolean isPost) {
            mMessage.isPost = isPost?1:0;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            mMessage.fileSize = fileSize;
            return this;
        }

        public Builder setFileId(long fileId) {
            mMessage.fileId = fileId;
            return this;
        }

        public Builder setChatTitle(String chatTitle) {
            mMessage.chatTitle = chatTitle;
            return this;
        }

        public Builder setSenderFirstName(String firstName) {
            mMessage.senderFirstName = firstName;
            return this;
        }

        public Builder setSenderLastName(String lastName) {
            mMessage.senderLastName = lastName;
            return this;
        }

        public Builder setSenderAvatarUrl(String avatarUrl) {
            mMessage.senderAvatarUrl = avatarUrl;
            return this;
        }

        public Builder setSenderUserId(long senderUserId) {
            mMessage.senderUserId = senderUserId;
            return this;
        }

        public Builder setSenderUserName(String senderUserName) {
            mMessage.senderUserName = senderUserName;
            return this;
        }

        public Builder setChatType(int chatType) {
            mMessage.chatType = chatType;
            return this;
        }

        public Builder setChatId(long chatId) {
            mMessage.chatId = chatId;
            return this;
        }

        /**
         * Unlike the boolean setters, this takes the raw int, so values other than 0 and 1 pass
         * through and isPushed() reads them as false.
         */
        public Builder setIsPushed(int isPushed) {
            mMessage.isPushed = isPushed;
            return this;
        }

        public Builder setIsRead(int isRead) {
            mMessage.isRead = isRead;
            return this;
        }

        public Builder setFileLocalPath(String fileLocalPath) {
            mMessage.fileLocalPath = fileLocalPath;
            return this;
        }

        public Message build() {
            return mMessage;
        }

    }

}
