/*
 * Shows a list of users as selectable rows and keeps the chosen ones in the public
 * selectedUserList. A tap on either the row or its checkbox reaches processSelection with the
 * holder's layout position. processSelection toggles that user in or out of the list and asks for
 * the row to be rebound. onBindViewHolder then sets the checkbox from list membership, so the
 * list, not the checkbox's own state, decides what is shown.
 */
package com.lordalor.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lordalor.R;
import com.lordalor.models.User;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;

public class AddParticipantAdapter extends BaseRecyclerViewAdapter<RecyclerView.ViewHolder>
{
    private ArrayList<User> mOrgTeamList;
    private LayoutInflater mLayoutInflater;
    /**
     * Membership is tested with contains and removed with remove, so it depends on User equality.
     * Callers read this list to learn the selection.
     */
    public ArrayList<User> selectedUserList = new ArrayList<>();

    public AddParticipantAdapter(Context context, ArrayList<User> orgTeamList) {
        mOrgTeamList = orgTeamList;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = mLayoutInflater.inflate(R.layout.row_dialog_add_participant, parent, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        User user = mOrgTeamList.get(position);

        // A null avatar URL becomes an empty Uri rather than a null one.
        viewHolder.ivAvatar.setImageURI(Uri.parse(user.avatarUrl != null ? user.avatarUrl : ""));
        viewHolder.tvName.setText(user.getFullName());
        viewHolder.tvUserName.setText(user.userName != null ? ("@" + user.userName) : "");

        viewHolder.cbSelection.setChecked(selectedUserList.contains(user));
    }

    @Override
    public int getItemCount() {
        // A null source list shows as zero rows.
        return mOrgTeamList != null ? mOrgTeamList.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @Bind(R.id.ivAvatar)
        SimpleDraweeView ivAvatar;
        @Bind(R.id.tvName)
        CFTextView tvName;
        @Bind(R.id.tvUserName)
        CFTextView tvUserName;
        @Bind(R.id.cbSelection)
        CheckBox cbSelection;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        @OnClick(R.id.cbSelection)
        public void onCbClick() {
            processSelection(getLayoutPosition());
        }

        @Override
        public void onClick(View v) {
            processSelection(getLayoutPosition());
        }
    }

    private void processSelection(int position) {
        User user = mOrgTeamList.get(position);

        // Toggle step: a user already selected is removed, otherwise added. For example, tapping
        // row 3 twice adds and then removes mOrgTeamList.get(3), leaving the list as it was.
        if (selectedUserList.contains(user)) {
            selectedUserList.remove(user);
        }
        else {
            selectedUserList.add(user);
        }

        // Rebinding the row resets the checkbox from selectedUserList. This overrides whatever
        // checked state the CheckBox gave itself on the tap.
        notifyItemChanged(position);
    }
}
