package com.lordalor.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.firebase.client.Firebase;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.firebase.FirebaseHelper;
import com.lordalor.interfaces.LengthUpdateListener;
import com.lordalor.models.Chat;
import com.lordalor.models.EditGroupResponse;
import com.lordalor.models.Group;
import com.lordalor.models.MyCreds;
import com.lordalor.models.NewGroupResponse;
import com.lordalor.models.Participant;
import com.lordalor.models.SystemMessage;
import com.lordalor.models.User;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyRequests;
import com.lordalor.utils.TextLimitWatcher;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFButton;
import com.lordalor.widgets.CFEditText;
import com.lordalor.widgets.CFTextView;

import java.util.HashMap;

/**
 * One screen both creates a group and edits one. Edit mode is chosen when the intent carries a
 * positive "chat_id".
 */
public class CreateEditGroupActivity extends BaseActivity {

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.rlContainer)
    RelativeLayout rlContainer;
    @Bind(R.id.etGroupTitle)
    CFEditText etGroupTitle;
    @Bind(R.id.etGroupPurpose)
    CFEditText etGroupPurpose;
    @Bind(R.id.tvTitleLength)
    CFTextView tvTitleLength;
    @Bind(R.id.tvPurposeLength)
    CFTextView tvPurposeLength;
    @Bind(R.id.btnAction)
    CFButton btnAction;

    private ProgressDialog mProgressDialog;
    private Chat mChat;
    private int mMaxTitleLength;
    private int mMaxPurposeLength;
    private boolean isEditMode = false;


    /**
     * One listener serves both fields and tells them apart by view id, so any field other than the
     * title counts as purpose. The counter reads like "12/50" for 12 typed characters and a limit
     * of 50.
     */
    private LengthUpdateListener limitListener = new LengthUpdateListener() {
        @Override
        public void onLengthChanged(EditText et, int length) {
            if (et.getId() == R.id.etGroupTitle)
                tvTitleLength.setText(length + "/" + mMaxTitleLength);
            else tvPurposeLength.setText(length + "/" + mMaxPurposeLength); //Purpose
        }

        @Override
        public void onMaxLengthReached(EditText et) {
            final String fieldName = et.getId() == R.id.etGroupTitle ? getString(R.string.label_group_title) :
                    getString(R.string.label_group_purpose);
            final int limit = et.getId() == R.id.etGroupTitle ? mMaxTitleLength : mMaxPurposeLength;
            Snackbar.make(rlContainer, getString(R.string.error_max_char_limit, fieldName, limit),
                    Snackbar.LENGTH_LONG).show();
        }
    };

    /**
     * On success the server's id and created time go into mChat, and updated starts equal to
     * created. SaveGroupTask then stores the group; the progress dialog stays up until that task
     * ends.
     */
    private Response.Listener<NewGroupResponse> createGroupResponseListener = new Response.Listener<NewGroupResponse>() {
        @Override
        public void onResponse(NewGroupResponse response) {
            if (response != null && response.isSuccess()) {
                mChat.id = response.groupId;
                mChat.created = response.created;
                mChat.updated = mChat.created;
                new SaveGroupTask().execute();
            } else {
                Utils.dismissProgressDialog(mProgressDialog);
                // A null response, or one without apiMessage, falls back to the general error
                // text.
                final String msg = response != null && response.apiMessage != null ? response.apiMessage.trim() :
                        getString(R.string.error_general);
                Snackbar.make(rlContainer, msg, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    private Response.Listener<EditGroupResponse> editGroupResponseListener = new Response
            .Listener<EditGroupResponse>() {
        @Override
        public void onResponse(EditGroupResponse response) {
            if (response != null && response.isSuccess()) new SaveGroupTask().execute();
            else {
                Utils.dismissProgressDialog(mProgressDialog);
                final String msg = response != null && response.apiMessage != null ? response.apiMessage.trim() :
                        getString(R.string.error_general);
                Snackbar.make(rlContainer, msg, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shared by the create and edit requests. It shows the network error and hides the dialog;
     * mChat keeps whatever it held.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Snackbar.make(rlContainer, VolleyErrorHelper.getMessage(error, CreateEditGroupActivity.this), Snackbar
                    .LENGTH_LONG).show();
            Utils.dismissProgressDialog(mProgressDialog);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_edit_group);
        init();
    }

    private void init() {
        ButterKnife.bind(this);
        mMaxTitleLength = getResources().getInteger(R.integer.max_group_title_length);
        mMaxPurposeLength = getResources().getInteger(R.integer.max_group_purpose_length);
        // With the -1 default and the > 0 check, a missing or non-positive id opens create mode.
        final long id = getIntent().getLongExtra("chat_id", -1);
        isEditMode = id > 0;
        configureToolbar(toolbar, isEditMode ? getString(R.string.title_edit_group) : getString(R.string
                .title_create_group), true);
        etGroupTitle.addTextChangedListener(new TextLimitWatcher(etGroupTitle, mMaxTitleLength, limitListener));
        etGroupPurpose.addTextChangedListener(new TextLimitWatcher(etGroupPurpose, mMaxPurposeLength, limitListener));
        // Edit mode reads the group from the local database off the main thread; the fields are
        // filled only when that task ends.
        if (isEditMode) {
            new FetchChatInfoTask().execute(id);
            btnAction.setText(getString(R.string.label_save));
        } else btnAction.setText(getString(R.string.label_create_group));
        mProgressDialog = new ProgressDialog(this);
    }


    /**
     * Checks the title, builds mChat from the form and the current user's profile, then sends the
     * create request. Nothing is sent when MyCreds is null.
     */
    private void createGroup() {
        final String title = etGroupTitle.getText() != null ? etGroupTitle.getText().toString().trim() : null;
        if (TextUtils.isEmpty(title)) {
            etGroupTitle.setError(getString(R.string.error_empty_title));
            etGroupTitle.requestFocus();
            return;
        }
        Utils.hideKeypad(this);
        final String purpose = etGroupPurpose.getText() != null ? etGroupPurpose.getText().toString().trim() : null;
        final MyCreds creds = MyCreds.getInstance(this);
        if (creds != null) {
            Utils.showProgressDialog(mProgressDialog, getString(R.string.task_creating_group));
            SqlManager manager = SqlManager.getInstance(this);
            manager.openDatabase();
            User user = manager.getUserProfile(creds.mUserId);
            manager.closeDatabase();
            mChat = new Chat();
            mChat.title = title;
            mChat.purpose = purpose;
            mChat.avatarUrl = user.avatarUrl;
            mChat.type = Chat.GROUP;
            // The creator becomes admin of the new group.
            mChat.groupRole = "admin";
            mChat.createdByUserId = user.id;
            final String req = ApiRequests.createGroupRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, title,
                    purpose);
            VolleyRequests.getInstance(this).requestCreateGroup(req, createGroupResponseListener, errorListener);
        }
    }

    private void editGroup() {
        final MyCreds creds = MyCreds.getInstance(this);
        // The group is read in the background (FetchChatInfoTask): a tap before that does nothing
        if (creds != null && mChat != null) {
            final String title = etGroupTitle.getText() != null ? etGroupTitle.getText().toString().trim() : null;
            if (TextUtils.isEmpty(title)) {
                etGroupTitle.setError(getString(R.string.error_empty_title));
                etGroupTitle.requestFocus();
                return;
            }
            // Unlike createGroup, a missing purpose is sent here as "".
            final String purpose = etGroupPurpose.getText() != null ? etGroupPurpose.getText().toString().trim() : "";
            Utils.hideKeypad(this);
            Utils.showProgressDialog(mProgressDialog, getString(R.string.task_editing_group));
            // mChat takes the new values before the server replies; SaveGroupTask later writes
            // exactly these.
            mChat.title = title;
            mChat.purpose = purpose;
            SqlManager manager = SqlManager.getInstance(this);
            manager.openDatabase();
            final String req = ApiRequests.editGroupRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, mChat.id,
                    title, purpose);
            manager.closeDatabase();
            VolleyRequests.getInstance(this).requestEditGroup(req, editGroupResponseListener, errorListener);
        }
    }

    /**
     * The same button does both actions; isEditMode, set in init, picks which.
     */
    @OnClick(R.id.btnAction)
    public void onActionClick() {
        if (isEditMode) editGroup();
        else createGroup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Reads the group into mChat on a background thread. The fields are set in onPostExecute,
     * which runs on the main thread.
     */
    private class FetchChatInfoTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            final SqlManager manager = SqlManager.getInstance(CreateEditGroupActivity.this);
            manager.openDatabase();
            mChat = manager.getGroupInfo(params[0]);
            manager.closeDatabase();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            etGroupPurpose.setText(mChat.purpose != null ? mChat.purpose.trim() : "");
            etGroupTitle.setText(mChat.title != null ? mChat.title.trim() : "");
        }
    }

    /**
     * Runs only after the server confirms. It writes the group to the local database, then to
     * Firebase under groups/<id>/groupInfo. The Firebase writes are started without a completion
     * listener, so the result is returned without waiting for them.
     */
    private class SaveGroupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final MyCreds creds = MyCreds.getInstance(CreateEditGroupActivity.this);
            if (creds != null) {
                final SqlManager manager = SqlManager.getInstance(CreateEditGroupActivity.this);
                manager.openDatabase();
                if (isEditMode) manager.updateGroupInfo(mChat.getGroup());
                else manager.addNewGroup(mChat, 1, 1);
                manager.closeDatabase();
                //Now create new Node in Firebase for this group's chat
                Firebase groupRef = FirebaseHelper.getBaseRef(CreateEditGroupActivity.this).child("groups")
                        .child(String.valueOf
                                (mChat.id)).child
                                ("groupInfo");
                if (!isEditMode) {
                    Group group = mChat.getGroup();
                    // The creator is added to the participant list written to Firebase.
                    group.participants.add(new Participant(mChat.createdByUserId, true));
                    groupRef.setValue(group);//Add group info on Firebase
                    //Alter this creator's (self) node and notify about group creation
                    Firebase selfGroupRef = FirebaseHelper.getBaseRef(CreateEditGroupActivity
                            .this).child("users").child(String.valueOf(creds.mUserId)).child("systemMessage");
                    SystemMessage sm = new SystemMessage();
                    sm.action = FirebaseHelper.ACTION_SELF_GROUP_CREATE; //Added
                    sm.projectTitle = mChat.title;
                    sm.projectId = mChat.id;
                    sm.created = mChat.created;
                    // push() gives each system message its own child key, so earlier messages
                    // under the user's node are kept.
                    selfGroupRef.push().setValue(sm);
                } else {
                    final HashMap<String, Object> updateMap = new HashMap<>();
                    updateMap.put("title", mChat.title);
                    updateMap.put("purpose", mChat.purpose);
                    // In edit mode, updated is the value FetchChatInfoTask read; this screen does
                    // not change it.
                    updateMap.put("updated", mChat.updated);
                    groupRef.updateChildren(updateMap);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Utils.dismissProgressDialog(mProgressDialog);
            // The extras differ by mode. Edit returns the new title, purpose (as "description")
            // and updated time; create returns the new chat id and type.
            final Intent intent = new Intent();
            if (isEditMode) {
                intent.putExtra("title", mChat.title);
                intent.putExtra("description", mChat.purpose);
                intent.putExtra("updated", mChat.updated);
            } else {
                intent.putExtra("chat_id", mChat.id);
                intent.putExtra("chat_type", mChat.type);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
