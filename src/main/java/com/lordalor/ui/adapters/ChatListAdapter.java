/*
 * Shows the chat rows: title, avatar, a preview of the latest message, time, unread badge and
 * muted icon. The adapter holds the caller's list by reference, so the caller changes that list
 * and then calls notifyDataSetChanged. Row clicks go to onChatClick, which does nothing here and
 * is meant to be overridden.
 */
package com.lordalor.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lordalor.R;
import com.lordalor.models.Chat;
import com.lordalor.models.Message;
import com.lordalor.models.MyCreds;
import com.lordalor.utils.Emojione;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;

/**
 * The adapter reads from mChatList as it is at bind time, and never changes it itself.
 */
public class ChatListAdapter extends BaseRecyclerViewAdapter<ChatListAdapter.ViewHolder> {
    private ArrayList<Chat> mChatList;
    private LayoutInflater mLayoutInflater;
    private long mMyUserId;
    private String mYouLabel;
    private String mDeletedLabel;

    public ChatListAdapter(Context context, ArrayList<Chat> chatList) {
        mChatList = chatList;
        mLayoutInflater = LayoutInflater.from(context);

        MyCreds myCreds = MyCreds.getInstance(context);
        // With no credentials the user id is 0, so a sender is shown as "you" only if their id is
        // also 0.
        mMyUserId = myCreds != null ? myCreds.mUserId : 0;
        mYouLabel = context.getString(R.string.label_you);
        mDeletedLabel = context.getString(R.string.label_message_deleted);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View convertView = mLayoutInflater.inflate(R.layout.row_chat_list, parent, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        Chat chat = mChatList.get(position);
        vh.tvTitle.setText(chat.title != null ? Emojione.shortnameToUnicode(chat.title.trim(), false) : "");

        // Each branch resets what the other one sets, because a recycled row may have last shown
        // the other kind of chat. Groups show a plain colour square; other chats show the avatar
        // URL over a transparent background.
        if (chat.type == Chat.GROUP) {
            vh.ivAvatar.setImageURI(null);
            vh.ivAvatar.setBackgroundColor(chat.mGroupThumbColor);
        } else {
            String avatarUrl = Utils.encodeAvatarUrl(chat.avatarUrl);
            vh.ivAvatar.setBackgroundColor(Color.TRANSPARENT);
            vh.ivAvatar.setImageURI(avatarUrl != null ? Uri.parse(avatarUrl) : null);
        }

        vh.tvMessage.setText(getLastMessageText(chat.latestMessage));
        vh.tvTime.setText(chat.lastMessageTimeStamp != null ?
                Utils.convertFromServerToLocalDateTime(chat.lastMessageTimeStamp) : "");

        // The count text is always set, but the badge is hidden at 0.
        vh.tvUnreadCount.setText(String.valueOf(chat.unreadCount));
        vh.tvUnreadCount.setVisibility(chat.unreadCount > 0 ? View.VISIBLE : View.GONE);
        // Only isMuted == 1 shows the muted icon.
        vh.ivMuted.setVisibility(chat.isMuted == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * "Sender: message", with the file and deleted forms the chat shows
     */
    private String getLastMessageText(Message message) {
        // For example, your own text message "hi" gives mYouLabel + ": hi". A deleted message
        // gives the sender and mDeletedLabel. A null message gives "". If the sender name is
        // empty, the "Sender: " prefix is left off.
        StringBuilder sb = new StringBuilder();
        if (message != null) {
            String sender = message.senderUserId == mMyUserId ? mYouLabel : message.getFullName();
            if (!TextUtils.isEmpty(sender)) {
                sb.append(sender).append(": ");
            }

            // Deleted is checked first, so a deleted file message shows the deleted label and not
            // file icons.
            if (message.isDeleted()) {
                sb.append(mDeletedLabel);
            } else if (message.isFile()) {
                Utils.appendIconsForFileMessage(sb, message.simpleMessage);
            } else if (message.simpleMessage != null) {
                sb.append(Emojione.shortnameToUnicode(message.simpleMessage, false));
            }
        }
        return sb.toString();
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the adapter was given no list.
        return mChatList != null ? mChatList.size() : 0;
    }

    /**
     * Called with the clicked row's layout position. Subclasses map that position back into the
     * list they passed in.
     */
    public void onChatClick(View view, int position) {
    }

    /**
     * Each holder listens for clicks on its whole row and reports them with its current layout
     * position.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(R.id.ivAvatar)
        SimpleDraweeView ivAvatar;

        @Bind(R.id.tvTitle)
        CFTextView tvTitle;

        @Bind(R.id.tvMessage)
        CFTextView tvMessage;

        @Bind(R.id.tvTime)
        CFTextView tvTime;

        @Bind(R.id.tvUnreadCount)
        CFTextView tvUnreadCount;

        @Bind(R.id.ivMuted)
        ImageView ivMuted;

        public ViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
            convertView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            onChatClick(v, getLayoutPosition());
        }
    }
}
