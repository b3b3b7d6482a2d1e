/*
 * Models one chat, either a group or a contact conversation, filled from JSON by Jackson and
 * passed between Android components as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, including the nested latest Message and the
 * participant User list. Helpers build a display name from participants, check the caller's role,
 * and turn a group chat into a Group whose Participant entries come from getParticipants.
 */
package com.lordalor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class Chat implements Parcelable {

    /**
     * Values for type; getGroup and isGeneralGroup act only when type equals GROUP.
     */
    public static final int GROUP = 1;

    public static final int CONTACT = 2;

    public static final int ANY = 9;

    public long id;

    public String title;

    public int type;

    @JsonProperty("description")
    public String purpose;

    @JsonProperty("avatar")
    public String avatarUrl;

    /**
     * Two distinct JSON keys: "userId" fills userId, while "user_id" fills createdByUserId, which
     * isCreator compares against.
     */
    @JsonProperty("userId")
    public long userId;

    @JsonProperty("user_id")
    public long createdByUserId;

    @JsonProperty("role")
    public String groupRole;

    public String created;

    public String updated;

    @JsonProperty("messages")
    public Message latestMessage;

    @JsonIgnore
    public int mGroupThumbColor;

    @JsonIgnore
    public ArrayList<User> participantList = new ArrayList<>();

    @JsonIgnore
    public String lastMessageTimeStamp;

    @JsonIgnore
    public int unreadCount;

    @JsonIgnore
    public int isMuted = 0;

    public Chat(){

    }

    /**
     * Must mirror writeToParcel field for field; a field added in one place but not the other, or
     * at another position, shifts every later value.
     */
    protected Chat(Parcel in) {
        id = in.readLong();
        title = in.readString();
        type = in.readInt();
        purpose = in.readString();
        avatarUrl = in.readString();
        userId = in.readLong();
        createdByUserId = in.readLong();
        groupRole = in.readString();
        created = in.readString();
        updated = in.readString();
        latestMessage = in.readParcelable(Message.class.getClassLoader());
        mGroupThumbColor = in.readInt();
        // createTypedArrayList replaces the default empty list, and yields null if a null list was
        // written.
        participantList = in.createTypedArrayList(User.CREATOR);
        lastMessageTimeStamp = in.readString();
        unreadCount = in.readInt();
        isMuted = in.readInt();
    }

    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel in) {
            return new Chat(in);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(title);
        parcel.writeInt(type);
        parcel.writeString(purpose);
        parcel.writeString(avatarUrl);
        parcel.writeLong(userId);
        parcel.writeLong(createdByUserId);
        parcel.writeString(groupRole);
        parcel.writeString(created);
        parcel.writeString(updated);
        parcel.writeParcelable(latestMessage, i);
        parcel.writeInt(mGroupThumbColor);
        parcel.writeTypedList(participantList);
        parcel.writeString(lastMessageTimeStamp);
        parcel.writeInt(unreadCount);
        parcel.writeInt(isMuted);
    }

    /**
     * Joins trimmed first names, falling back to user names, and skips users with neither; for
     * Ann, bob and a nameless last user the text "Ann, bob, " loses its trailing separator to
     * become "Ann, bob". An empty or null list gives "".
     */
    @JsonIgnore
    public String getGroupNameString(){
        StringBuilder sb = new StringBuilder();

        if(participantList!=null){
            int size = participantList.size();
            if(size>0){
                for(int i=0;i<size;i++){
                    User user = participantList.get(i);

                    if(user.firstName!=null){
                        sb.append(user.firstName.trim());
                        if(i<size-1)
                            sb.append(", ");
                    }else if(user.userName!=null){
                        sb.append(user.userName.trim());
                        if(i<size-1)
                            sb.append(", ");
                    }
                }
                // the last participant may have had no name to show
                if(sb.length()>1 && sb.lastIndexOf(", ")==sb.length()-2)
                    sb.setLength(sb.length()-2);
            }
        }

        return sb.toString();
    }

    /**
     * The role match trims and lowercases first, so " Admin " counts as admin.
     */
    @JsonIgnore
    public boolean isLoggedInUserGroupAdmin(){
        return groupRole!=null && groupRole.trim().toLowerCase().equals("admin");
    }

    /**
     * Compares against createdByUserId, read from the "user_id" key, not against userId.
     */
    @JsonIgnore
    public boolean isCreator(long meUserId) {
        return createdByUserId==meUserId;
    }

    /**
     * Returns null for any type other than GROUP; avatarUrl is not copied into the Group.
     */
    @JsonIgnore
    public Group getGroup(){
        Group group = null;

        if(type==GROUP){
            group = new Group();

            group.id = id;
            group.title = title;
            group.purpose = purpose;
            group.created = created;
            group.updated = updated;
            group.participants = getParticipants();
        }

        return group;
    }

    /**
     * True for a group chat titled "general" in any letter case; the title is not trimmed before
     * the match.
     */
    @JsonIgnore
    public boolean isGeneralGroup(){
        return type==GROUP && title!=null && title.toLowerCase().equals("general");
    }

    public ArrayList<Participant> getParticipants(){
        ArrayList<Participant> participants = new ArrayList<>();

        for (User user :
                participantList) {
            participants.add(new Participant(user.id, user.isGroupAdmin()));
        }

        return participants;
    }
}
