/*
 * Lists a group's participants in a RecyclerView, with avatar, full name, about text and an admin
 * badge. A tap passes the User to the inherited item listener. A long press opens an action
 * dialog, but only after setUserAsAdmin(true) has been called and only for another participant who
 * is not a group admin. Picking the first action calls onRemoveUser, which is empty here.
 * updateChildWithUserId lets callers redraw or drop a single row by user id.
 */
package com.lordalor.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lordalor.R;
import com.lordalor.models.MyCreds;
import com.lordalor.models.User;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;

public class ParticipantListAdapter extends BaseRecyclerViewAdapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<User> mParticipantList;
    private LayoutInflater mLayoutInflater;

    /**
     * Stays false until setUserAsAdmin(true) is called, and gates the long-press dialog.
     */
    private boolean mIsAdminUser;
    /**
     * The id held by MyCreds when the adapter is built; it keeps the dialog from opening on that
     * user's own row.
     */
    private long mUserId;
    /**
     * These are the dialog entries; the click listener acts only on index 0.
     */
    private String[] mUnrestrictedActions;

    private int presenceOnlineColor;
    private int presenceOfflineColor;

    public ParticipantListAdapter(Context context, ArrayList<User> partList) {
        mContext = context;
        mParticipantList = partList;
        mLayoutInflater = LayoutInflater.from(mContext);
        mUserId = MyCreds.getInstance(context).mUserId;
        mUnrestrictedActions = context.getResources().getStringArray(R.array.action_user_unrestricted);

        presenceOnlineColor = ContextCompat.getColor(context, R.color.presenceOnlineColor);
        presenceOfflineColor = ContextCompat.getColor(context, R.color.presenceOfflineColor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View convertView = mLayoutInflater.inflate(R.layout.row_group_participant_list, parent, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        User user = mParticipantList.get(position);
        // First and last names are trimmed and joined by a space, then the result is trimmed again
        // so a missing part leaves no stray space, e.g. a null first name and " Doe" gives "Doe".
        vh.tvName.setText(((user.firstName != null ? user.firstName.trim() : "") + " " + ((user.lastName != null ? user.lastName.trim() : ""))).trim());
        vh.tvAbout.setText(user.about != null ? user.about.trim() : "");

        // A null encoded URL yields a null Uri instead of a call to Uri.parse with null.
        String avatarUrl = Utils.encodeAvatarUrl(user.avatarUrl);
        Uri avatarUri = avatarUrl != null ? Uri.parse(avatarUrl) : null;
        vh.ivAvatar.setImageURI(avatarUri);
        vh.tvAdmin.setVisibility(user.isGroupAdmin() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mParticipantList != null ? mParticipantList.size() : 0;
    }

    /**
     * Finds the first row whose user id matches. With remove false it redraws that row; with
     * remove true it deletes the row from the list and animates its removal. For ids [5, 7, 9] and
     * userId 7, pos stops at 1. For userId 4 the loop ends with pos 3, equal to the size, so
     * nothing changes.
     */
    public void updateChildWithUserId(long userId, boolean remove) {
        if (mParticipantList != null) {
            int pos = 0;
            for (User user : mParticipantList) {
                if (user.id == userId) {
                    if (!remove) {
                        notifyItemChanged(pos);
                    }
                    break;
                }
                pos++;
            }

            // pos equals the list size when no user matched
            if (remove && pos < mParticipantList.size()) {
                // The removal happens after the for-each loop has ended, so the list is not
                // changed while it is being iterated.
                mParticipantList.remove(pos);
                notifyItemRemoved(pos);
            }
        }
    }

    public void onRemoveUser(User user) {
        // no-op hook; subclasses may override
    }

    /**
     * Returns true only when the dialog opens. The user must be non-null, must not be the MyCreds
     * user and must not be a group admin.
     */
    private boolean showActionDialog(User selUser) {
        boolean retVal = false;
        if (mIsAdminUser && selUser != null && selUser.id != mUserId && !selUser.isGroupAdmin()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogStyle);
            builder.setItems(mUnrestrictedActions, new OnActionClickListener(selUser));

            builder.create();
            builder.show();
            retVal = true;
        }
        return retVal;
    }

    public void setUserAsAdmin(boolean admin) {
        mIsAdminUser = admin;
    }

    /**
     * Holds the participant chosen at long-press time, so the action applies to that user even if
     * rows shift before the click.
     */
    private class OnActionClickListener implements DialogInterface.OnClickListener {
        private User user;

        public OnActionClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (user != null) {
                // which is the index of the tapped entry in mUnrestrictedActions; any other index
                // only closes the dialog.
                switch (which) {
                    case 0:
                        onRemoveUser(user);
                        break;
                }
            }

            dialog.dismiss();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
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
            convertView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A null entry in the list is skipped without telling the listener.
            User user = mParticipantList.get(getLayoutPosition());
            if (user != null) {
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onItemSelected(user);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false when no dialog is shown leaves the long press unconsumed.
            return showActionDialog(mParticipantList.get(getLayoutPosition()));
        }
    }
}
