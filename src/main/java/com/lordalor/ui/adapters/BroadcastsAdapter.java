/*
 * Renders a mixed list of broadcast messages and date headings in a RecyclerView. Each element of
 * mDataList decides its row type: a Broadcast becomes a message row, and any other element is
 * treated as a String heading. Message rows show the name, the @user name, the local time
 * (prefixed with an italic (Edited) tag when edited) and the message text with tappable links.
 * Taps on a name and long presses are reported through onViewUserProfile and onShowAction. Both
 * are empty here, so any behaviour comes from overriding them.
 */
package com.lordalor.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.lordalor.R;
import com.lordalor.models.Broadcast;
import com.lordalor.utils.CustomTypefaceSpan;
import com.lordalor.utils.TypefaceCache;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;

public class BroadcastsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_DATE = 1;
    private static final int TYPE_MESSAGE = 2;

    private LayoutInflater mLayoutInflater;
    /**
     * Broadcast objects and date strings interleaved in display order. Binding casts each element
     * to String or Broadcast, so no other type may appear.
     */
    private ArrayList<Object> mDataList;
    private Context mContext;
    /**
     * Built once and reused for every edited row.
     */
    private SpannableString editedTag;

    public BroadcastsAdapter(Context context, ArrayList<Object> dataList) {
        mContext = context;
        mDataList = dataList;
        mLayoutInflater = LayoutInflater.from(context);

        // (Edited) tag
        editedTag = new SpannableString("(Edited)");
        // The span runs from 0 to the tag's length, covering the whole text, and uses the italic
        // Roboto face fetched through the cache.
        editedTag.setSpan(new CustomTypefaceSpan(TypefaceCache.fetchTypeface(context,
                context.getString(R.string.roboto_italic))), 0, editedTag.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Any view type other than TYPE_DATE gets the message layout.
        if (viewType == TYPE_DATE) {
            View convertView = mLayoutInflater.inflate(R.layout.row_date_section, parent, false);
            holder = new DateSectionViewHolder(convertView);
        } else {
            View convertView = mLayoutInflater.inflate(R.layout.row_broadcast_list, parent, false);
            holder = new ViewHolder(convertView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object data = mDataList.get(position);

        // The branch follows the holder's class, which matches getItemViewType for the same
        // position. A date holder therefore only receives a non-Broadcast element.
        if (holder instanceof DateSectionViewHolder) {
            String date = (String) mDataList.get(position);
            DateSectionViewHolder sHolder = (DateSectionViewHolder) holder;
            sHolder.tvDate.setText(date != null ? date : "");
        } else {
            Broadcast broadcast = (Broadcast) data;
            ViewHolder viewHolder = (ViewHolder) holder;

            viewHolder.tvName.setText(broadcast.name != null ? broadcast.name.trim() : "");
            viewHolder.tvUserName.setText(broadcast.userName != null ? ("@" + broadcast.userName.trim()) : "");

            CharSequence time;
            if (broadcast.getTimestampLong() != null) {
                time = Utils.convertFromLocalMsToLocalTime(broadcast.getTimestampLong());
            } else {
                time = "";
            }
            // An edited broadcast shows the italic tag, a space, then the time. If the timestamp
            // is missing, the time is empty but the tag still appears. Only a null result from the
            // converter blanks the field.
            viewHolder.tvDate.setText(time == null ? "" : (broadcast.isEdited ? TextUtils.concat(editedTag, " ", time) : time));

            // The message text goes through formatMessage with the edited flag as its second
            // argument. A null message shows as empty text.
            viewHolder.tvMessage.setText(broadcast.message != null ? formatMessage(broadcast.message, broadcast.isEdited) : "");
        }
    }

    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        Object data = mDataList.get(position);
        // Anything that is not a Broadcast, null included, counts as a date row.
        return data instanceof Broadcast ? TYPE_MESSAGE : TYPE_DATE;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        @Bind(R.id.tvName)
        CFTextView tvName;
        @Bind(R.id.tvUserName)
        CFTextView tvUserName;
        @Bind(R.id.tvDate)
        CFTextView tvDate;
        @Bind(R.id.tvMessage)
        CFTextView tvMessage;

        /**
         * Kept so that the message's long-press handler can forward the press to the whole row.
         */
        private View mItemView;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            mItemView = itemView;
            itemView.setOnLongClickListener(this);

            // LinkMovementMethod makes the link spans produced by formatMessage respond to taps.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvMessage.setLinksClickable(true);
        }

        @OnClick(R.id.tvName)
        public void onNameClick() {
            // getLayoutPosition gives the row's current position, so the Broadcast is read from
            // mDataList at tap time rather than captured when the row was bound.
            Broadcast broadcast = (Broadcast) mDataList.get(getLayoutPosition());
            onViewUserProfile(broadcast.userId);
        }

        @OnLongClick(R.id.tvMessage)
        public boolean onMessageLongClick() {
            // Forwards the long press to the row, which runs onLongClick and through it
            // onShowAction. Returning true marks the message's own event as consumed.
            mItemView.performLongClick();
            tvMessage.setIgnoreLongClick(true);

            return true;
        }

        @Override
        public boolean onLongClick(View v) {
            Broadcast broadcast = (Broadcast) mDataList.get(getLayoutPosition());
            // Hands the pressed Broadcast to the hook; returning true tells Android the long press
            // was handled.
            onShowAction(broadcast);
            return true;
        }
    }

    // Date section
    class DateSectionViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.tvDate)
        CFTextView tvDate;

        public DateSectionViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
        }
    }

    // Empty hooks, meant to be overridden
    public void onViewUserProfile(long userId) {
    }

    public void onShowAction(Broadcast broadcast) {
    }

    ///////
    /// Utils
    ///////

    private SpannableString formatMessage(String message, boolean isLargeChunk) {
        // Put space breaks into the message
        message = Utils.appendSpaceBreaksToMessage(message, isLargeChunk);

        // An empty result after the space-break step yields an empty SpannableString. Otherwise
        // Utils.getLinkedString builds the linked text, with a null third argument.
        return TextUtils.isEmpty(message) ? new SpannableString("") : Utils.getLinkedString(mContext, message, null);
    }
}
