/*
 * Shows mention suggestions as RecyclerView rows with the user's avatar, full name and @user name.
 * onBindViewHolder reads the user at the given position from mSuggestionList. A tap on a row's
 * container passes that same user to the inherited mOnItemSelectedListener. The suggestion list is
 * stored by reference, not copied.
 */
package com.lordalor.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lordalor.R;
import com.lordalor.models.User;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;

public class MentionSuggestionAdapter extends BaseRecyclerViewAdapter {

    private ArrayList<User> mSuggestionList;

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public MentionSuggestionAdapter(Context context, ArrayList<User> suggestionList) {
        mContext = context;
        mSuggestionList = suggestionList;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = mLayoutInflater.inflate(R.layout.row_mention_suggestion, parent, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        User user = mSuggestionList.get(position);

        // Builds the full name from the trimmed first and last names and trims the result. For
        // example, null and " Lee" give "Lee" with no leading space. A null user name shows as
        // empty text.
        viewHolder.tvName.setText(((user.firstName != null ? user.firstName.trim() : "") + " " + (user.lastName != null ? user.lastName.trim() : "")).trim());
        viewHolder.tvUserName.setText(user.userName != null ? "@" + user.userName.trim() : "");

        String avatarUrl = Utils.encodeAvatarUrl(user.avatarUrl);
        Uri uri = avatarUrl != null ? Uri.parse(avatarUrl) : null;
        viewHolder.ivAvatar.setImageURI(uri);
    }

    @Override
    public int getItemCount() {
        return mSuggestionList != null ? mSuggestionList.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(R.id.rlContainer)
        RelativeLayout rlContainer;

        @Bind(R.id.ivAvatar)
        SimpleDraweeView ivAvatar;

        @Bind(R.id.tvName)
        CFTextView tvName;

        @Bind(R.id.tvUserName)
        CFTextView tvUserName;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Only the container takes clicks, not the whole item view.
            rlContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A null list counts as 0, so no click is reported.
            int count = mSuggestionList != null ? mSuggestionList.size() : 0;
            int pos = getLayoutPosition();

            // pos < count skips a click whose layout position is no longer inside the list, so get
            // is never called past its end.
            if (mOnItemSelectedListener != null && pos < count) {
                mOnItemSelectedListener.onItemSelected(mSuggestionList.get(pos));
            }
        }
    }
}
