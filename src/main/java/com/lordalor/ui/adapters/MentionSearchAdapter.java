/*
 * Supplies user rows for a mention dropdown through an ArrayAdapter whose own item storage stays
 * empty. Counts, items and views all come from mParticipantList instead. getFilter returns a
 * filter that never narrows the list, so the rows shown are exactly the users in the caller's
 * list. getView reuses row views through the view tag.
 */
package com.lordalor.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lordalor.R;
import com.lordalor.models.User;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;

public class MentionSearchAdapter extends ArrayAdapter<Object> {

    private ArrayList<User> mParticipantList;
    private LayoutInflater mLayoutInflater;
    private int mAvatarThumbSize;
    /**
     * Set by callers to ask for one refresh: the next published filter result clears the flag and
     * calls notifyDataSetChanged.
     */
    public boolean filteringEnabled = false;
    public final NoFilter NO_FILTER = new NoFilter();

    public MentionSearchAdapter(Context context, int resource, ArrayList<User> participantList) {
        super(context, resource);
        mParticipantList = participantList;
        mLayoutInflater = LayoutInflater.from(context);
        mAvatarThumbSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_thumb_size);
    }

    /**
     * Inflates a new row and stores its holder as the tag only when there is no view to reuse; a
     * reused view already carries its holder in the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.row_mention_suggestion_dialog, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = mParticipantList.get(position);

        // Joins the trimmed first and last names and trims the result, so a missing part leaves no
        // stray space. For example, " Ann " and null give "Ann". A null user name shows as empty
        // text.
        holder.tvName.setText(((user.firstName != null ? user.firstName.trim() : "") + " " + (user.lastName != null ? user.lastName.trim() : "")).trim());
        holder.tvUserName.setText(user.userName != null ? "@" + user.userName.trim() : "");

        String avatarUrl = Utils.encodeAvatarUrl(user.avatarUrl);
        // A null URL leaves the avatar view with a null image URI.
        Uri uri = avatarUrl != null ? Uri.parse(avatarUrl) : null;
        holder.ivAvatar.setImageURI(uri);

        return convertView;
    }

    @Override
    public int getCount() {
        return mParticipantList != null ? mParticipantList.size() : 0;
    }

    @Override
    public User getItem(int position) {
        return mParticipantList.get(position);
    }

    /**
     * The position doubles as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public android.widget.Filter getFilter() {
        return NO_FILTER;
    }

    /**
     * performFiltering returns empty results and publishResults never reads them, so typed text
     * never changes which rows are shown.
     */
    public class NoFilter extends android.widget.Filter {
        @Override
        public android.widget.Filter.FilterResults performFiltering(CharSequence prefix) {
            return new Filter.FilterResults();
        }

        @Override
        public void publishResults(CharSequence constraint, android.widget.Filter.FilterResults results) {
            if (filteringEnabled) {
                filteringEnabled = false;
                notifyDataSetChanged();
            }
        }
    }

    class ViewHolder {
        @Bind(R.id.ivAvatar)
        SimpleDraweeView ivAvatar;

        @Bind(R.id.tvName)
        CFTextView tvName;

        @Bind(R.id.tvUserName)
        CFTextView tvUserName;

        public ViewHolder(View convertView) {
            ButterKnife.bind(this, convertView);
        }
    }
}
