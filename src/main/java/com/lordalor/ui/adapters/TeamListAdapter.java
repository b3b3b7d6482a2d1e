/*
 * Lists users as team rows in a RecyclerView, with avatar, full name, about text and a role badge.
 * The badge shows the owner label, shows the admin label or is hidden. A row tap calls
 * onMemberClick with the tapped view and position; that method is empty here, so only an
 * overriding subclass reacts. updateChildWithUserId redraws or removes one row by user id.
 */
package com.lordalor.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lordalor.R;
import com.lordalor.models.User;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;

public class TeamListAdapter extends BaseRecyclerViewAdapter<TeamListAdapter.ViewHolder> {
    private ArrayList<User> mTeamList;
    private LayoutInflater mLayoutInflater;
    private String mOwnerLabel;
    private String mAdminLabel;

    private String mTransitionName;

    public TeamListAdapter(Context context, ArrayList<User> teamList) {
        mTeamList = teamList;
        mLayoutInflater = LayoutInflater.from(context);

        // The labels are read once here instead of on every bind.
        mOwnerLabel = context.getString(R.string.label_owner);
        mAdminLabel = context.getString(R.string.label_admin);

        mTransitionName = context.getString(R.string.avatar_transition);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View convertView = mLayoutInflater.inflate(R.layout.row_org_team_list, parent, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        User user = mTeamList.get(position);
        // Trimmed first and last names joined by a space and trimmed again, so a null first name
        // with "Lee" shows "Lee".
        vh.tvName.setText(((user.firstName != null ? user.firstName.trim() : "") + " " + (user.lastName != null ? user.lastName.trim() : "")).trim());

        String avatarUrl = Utils.encodeAvatarUrl(user.avatarUrl);
        // A null encoded URL passes a null Uri instead of a call to Uri.parse with null.
        Uri avatarUri = avatarUrl != null ? Uri.parse(avatarUrl) : null;
        vh.ivAvatar.setImageURI(avatarUri);

        vh.tvAbout.setText(user.about != null ? user.about.trim() : "");

        // Owner is checked first, so a user who is both owner and admin shows only the owner
        // label.
        if (user.isOrganizationOwner()) {
            vh.tvAdmin.setText(mOwnerLabel);
            vh.tvAdmin.setVisibility(View.VISIBLE);
        } else if (user.isOrganizationAdmin()) {
            vh.tvAdmin.setText(mAdminLabel);
            vh.tvAdmin.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden because the holder may be reused from an owner
            // or admin row.
            vh.tvAdmin.setText("");
            vh.tvAdmin.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mTeamList != null ? mTeamList.size() : 0;
    }

    /**
     * For ids [3, 8] and userId 8, pos stops at 1 and that row is redrawn or removed. An unknown
     * id leaves pos at 2, equal to the size, so nothing changes.
     */
    public void updateChildWithUserId(long userId, boolean remove) {
        if (mTeamList != null) {
            int pos = 0;
            for (User user : mTeamList) {
                if (user.id == userId) {
                    if (!remove) {
                        notifyItemChanged(pos);
                    }
                    break;
                }
                pos++;
            }

            // pos equals the list size when no user matched
            if (remove && pos < mTeamList.size()) {
                mTeamList.remove(pos);
                notifyItemRemoved(pos);
            }
        }
    }

    public void onMemberClick(View view, int position) {
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(R.id.ivAvatar)
        SimpleDraweeView ivAvatar;

        @Bind(R.id.tvName)
        CFTextView tvName;

        @Bind(R.id.tvAbout)
        CFTextView tvAbout;

        @Bind(R.id.tvAdmin)
        CFTextView tvAdmin;

        public ViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
            convertView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition gives the row's current laid-out position, which can differ from
            // the bound position while changes are pending.
            onMemberClick(v, getLayoutPosition());
        }
    }
}
