/*
 * Shows the participants of one group chat taken from the hosting ChatInfoActivity, filtered by a
 * search keyword. Loading starts with the group's rows in the local database and then asks the
 * server, whose list replaces those rows and is read back for display. Adding or removing people
 * sends a server request; on success the local rows and the in-memory list change, and for these
 * changes each affected user gets a system message pushed in Firebase and the group's participant
 * map is rewritten there. mParticipantList holds everything, and mSearchResultList is the filtered
 * copy the adapter draws. onCreateView must bind the views before onActivityCreated reads the chat
 * and starts the first fetch.
 */
package com.lordalor.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.firebase.client.Firebase;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.firebase.FirebaseHelper;
import com.lordalor.interfaces.OnItemSelectedListener;
import com.lordalor.models.AddParticipantsResponse;
import com.lordalor.models.Chat;
import com.lordalor.models.MyCreds;
import com.lordalor.models.Participant;
import com.lordalor.models.ParticipantListResponse;
import com.lordalor.models.RemoveParticipantsResponse;
import com.lordalor.models.SystemMessage;
import com.lordalor.models.User;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyRequests;
import com.lordalor.ui.activities.ChatInfoActivity;
import com.lordalor.ui.adapters.ParticipantListAdapter;
import com.lordalor.ui.dialogs.AddParticipantDialogBuilder;
import com.lordalor.utils.JacksonRequest;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the success and error listener for the list request, and its error
 * listener also serves the add and remove requests.
 */
public class ParticipantListFragment extends BaseFragment implements Response.Listener<ParticipantListResponse>,
        Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener, OnItemSelectedListener {

    /*=========================================================================
                                FIELDS
    =========================================================================*/

    @Bind(R.id.swipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @Bind(R.id.rvParticipants)
    RecyclerView rvParticipants;
    @Bind(R.id.progressBar)
    ProgressBar progressBar;
    @Bind(R.id.tvNoResult)
    CFTextView tvNoResult;

    private ParticipantListAdapter mAdapter;
    /**
     * Key for every database query, API request and Firebase path; it stays 0 until
     * onActivityCreated copies it from the chat.
     */
    private long mGroupId;
    private Chat mChat;
    /**
     * Holds only the dialog of the latest add or remove request, so a later dismissal closes that
     * most recent one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Null or empty means no filter: every participant is shown.
     */
    private String mSearchKeyword;
    private AlertDialog mAddParticipantDialog;

    /**
     * This exact list object is handed to the adapter, so it is changed in place with clear and
     * addAll and never reassigned, followed by notifyDataSetChanged.
     */
    public ArrayList<User> mSearchResultList = new ArrayList<>();
    /**
     * Unfiltered source for filtering, the admin check and the ids the add dialog receives.
     */
    public ArrayList<User> mParticipantList = new ArrayList<>();
    /**
     * Set to true after this user's own add or remove succeeds; nothing in this class resets it.
     */
    public boolean isListChanged = false;

    /*=========================================================================
                                INITIALIZERS
    =========================================================================*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_participant_list, container, false);
        init(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // kept for the answers that come after the screen is gone
        mChat = ((ChatInfoActivity) getActivity()).mChat;
        mGroupId = mChat.id;
        // false means a first load, so the centre progress bar is shown instead of the
        // pull-to-refresh spinner.
        fetchParticipantList(false);
    }

    private void init(View rootView) {
        ButterKnife.bind(this, rootView);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        rvParticipants.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvParticipants.setLayoutManager(linearLayoutManager);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        // Without this, notifyDataSetChanged would cross-fade every rebound row.
        defaultItemAnimator.setSupportsChangeAnimations(false);
        rvParticipants.setItemAnimator(defaultItemAnimator);

        int padding = getResources().getDimensionPixelOffset(R.dimen.margin_medium);
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.avatar_thumb_size);
        rvParticipants.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .color(ContextCompat.getColor(getActivity(), R.color.dividerColor))
                .sizeResId(R.dimen.divider_size)
                .margin((padding * 2) + thumbSize, padding)
                .build());

        // The adapter's remove button only starts the server request; the list changes once
        // RemoveParticipantListener sees success.
        mAdapter = new ParticipantListAdapter(getActivity(), mSearchResultList) {
            @Override
            public void onRemoveUser(User user) {
                ParticipantListFragment.this.removeParticipant(user);
            }
        };
        mAdapter.setOnItemSelectedListener(this);
        rvParticipants.setAdapter(mAdapter);
    }

    private void fetchParticipantList(boolean isRefresh) {
        // THREAD_POOL_EXECUTOR lets the local read run alongside other AsyncTasks instead of
        // waiting behind them in the serial queue that execute() uses.
        new FetchLocalParticipantTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (!isRefresh)
            progressBar.setVisibility(View.VISIBLE);
        // Disabled so a second pull cannot start another fetch; the success or error handlers turn
        // it back on.
        mSwipeRefreshLayout.setEnabled(false);
        MyCreds myCreds = MyCreds.getInstance(getActivity());

        if (myCreds != null) {
            String request = ApiRequests.participantListRequest(myCreds.mOrgName, myCreds.mTokenId,
                    myCreds.mUserId, mGroupId);
            VolleyRequests.getInstance(getActivity()).requestGroupParticipantList(request, this, this);
        }
    }

    private void populateData() {
        // Admin controls appear only when the current user is an admin and the chat is not the
        // general group.
        mAdapter.setUserAsAdmin(isUserGroupAdmin() && !((ChatInfoActivity) getActivity()).mChat.isGeneralGroup());
        filterResults();
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Rebuilds the filtered list from mParticipantList using User.matches for each participant.
     */
    private void filterResults() {
        mSearchResultList.clear();

        if (TextUtils.isEmpty(mSearchKeyword))
            mSearchResultList.addAll(mParticipantList);
        else
            for (User participant : mParticipantList)
                if (participant.matches(mSearchKeyword))
                    mSearchResultList.add(participant);

        mAdapter.notifyDataSetChanged();
        // The no-result text appears only for a non-empty keyword with zero matches, so an empty
        // group with no keyword just shows an empty list.
        tvNoResult.setVisibility(!TextUtils.isEmpty(mSearchKeyword) && mSearchResultList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Empty input writes nothing, so Firebase keeps its previous participant map.
     */
    private void updateParticipantsInFirebase(ArrayList<Participant> participantList) {
        if (participantList.size() != 0) {
            HashMap<String, Object> participantMap = new HashMap<>();

            int key = 0;
            for (Participant participant : participantList)
                participantMap.put(String.valueOf(key++), JacksonRequest.ObjectMapperHolder.getObjectMapper().convertValue(participant, Map.class));

            Firebase groupRef = FirebaseHelper.getBaseRef(getActivity()).child("groups").child(Long.toString(mGroupId)).child("groupInfo");
            HashMap<String, Object> map = new HashMap<>();
            map.put("participants", participantMap);
            // updateChildren replaces only the participants child and leaves groupInfo's other
            // children as they are.
            groupRef.updateChildren(map);
        }

    }

    /*=========================================================================
                                PARTICIPANT UPDATES
    =========================================================================*/

    public void addNewParticipantsToList(ArrayList<User> newParticipantList, boolean isSelfAdded) {
        ArrayList<Long> newParticipantIdList = new ArrayList<>();
        ArrayList<User> addedParticipantList = new ArrayList<>();
        SqlManager sqLiteManager = SqlManager.getInstance(getActivity());
        sqLiteManager.openDatabase();

        for (User newParticipant : newParticipantList) {

            // The database insert happens before the duplicate check, so it runs for every
            // incoming user, even one already listed.
            sqLiteManager.insertParticipant(mGroupId, newParticipant.id, newParticipant.isGroupAdmin());
            boolean alreadyAdded = false;

            for (User oldParticipant : mParticipantList) {
                if (newParticipant.id == oldParticipant.id) {
                    alreadyAdded = true;
                    break;
                }
            }

            // Only users whose id is not yet present are added; the two extra lists let the
            // messages below tell newcomers apart from existing members.
            if (!alreadyAdded) {
                mParticipantList.add(newParticipant);
                newParticipantIdList.add(newParticipant.id);
                addedParticipantList.add(newParticipant);
            }

        }

        sqLiteManager.closeDatabase();

        // The in-memory list is updated even when the fragment is detached; only the view refresh
        // is skipped.
        if (isAdded())
            filterResults();

        if (isSelfAdded) {
            isListChanged = true;
            // Update systemMessage for EACH participant in Firebase
            ArrayList<Participant> participants = new ArrayList<>();

            // Loops over the whole list, newcomers included: with A and B present and C added, A
            // and B get ACTION_NEW_USER_JOINED_GROUP with userData listing C, C gets
            // ACTION_JOINED_NEW_GROUP, and A, B and C are written as participants.
            for (User user : mParticipantList) {
                SystemMessage systemMessage = new SystemMessage();
                systemMessage.projectTitle = mChat.title;
                systemMessage.projectId = mChat.id;

                if (newParticipantIdList.contains(user.id)) {
                    // Sent to the newly added participant
                    systemMessage.action = FirebaseHelper.ACTION_JOINED_NEW_GROUP;
                    systemMessage.groupType = "phive";
                    systemMessage.groupTypeName = "Private Group";
                    systemMessage.created = mChat.created;
                } else {
                    // Sent to existing participants, listing who was added
                    systemMessage.action = FirebaseHelper.ACTION_NEW_USER_JOINED_GROUP;
                    systemMessage.userData = Utils.writeListToJsonArray(addedParticipantList);
                }

                Firebase systemMessageRef = FirebaseHelper.getBaseRef(getActivity()).child("users").child(Long.toString(user.id)).child("systemMessage");
                // push() adds a child under a new unique key, so each user's messages pile up
                // instead of overwriting one another.
                systemMessageRef.push().setValue(systemMessage);
                participants.add(new Participant(user.id, user.isGroupAdmin()));
            }

            updateParticipantsInFirebase(participants);
        }

    }

    public void removeParticipantFromList(long participantId, boolean isSelfRemoved) {
        SqlManager sqLiteManager = SqlManager.getInstance(getActivity());
        sqLiteManager.openDatabase();
        // The database row is deleted before the in-memory lookup, whether or not the id is in the
        // list.
        sqLiteManager.removeParticipant(mGroupId, participantId);
        sqLiteManager.closeDatabase();

        User removedParticipant = null;

        for (User participant : mParticipantList)
            if (participantId == participant.id) {
                removedParticipant = participant;
                // Removing inside a for-each is only allowed because the loop breaks right after;
                // going on would throw ConcurrentModificationException.
                mParticipantList.remove(participant);
                if (isAdded())
                    filterResults();
                break;
            }

        if (removedParticipant == null) {
            // no longer in the list (e.g. after a refresh): still tell the others and them
            removedParticipant = new User();
            removedParticipant.id = participantId;
        }

        if (isSelfRemoved) {
            isListChanged = true;
            // Update systemMessage for EACH remaining participant in Firebase
            ArrayList<Participant> participants = new ArrayList<>();

            // The removed user has already left the list here, so this reaches only the remaining
            // members.
            for (User user : mParticipantList) {
                SystemMessage systemMessage = new SystemMessage();
                systemMessage.projectTitle = mChat.title;
                systemMessage.projectId = mChat.id;

                if (removedParticipant.id != user.id) {
                    // Sent to remaining participants, naming who was removed
                    systemMessage.action = FirebaseHelper.ACTION_USER_LEFT_GROUP;
                    // put throws the checked JSONException; if it fails, the message is still
                    // pushed, just without userData.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userId", removedParticipant.id);
                        jsonObject.put("first_name", removedParticipant.firstName);
                        jsonObject.put("last_name", removedParticipant.lastName);

                        systemMessage.userData = jsonObject.toString();
                    } catch (JSONException jse) {
                        jse.printStackTrace();
                    }
                }

                Firebase systemMessageRef = FirebaseHelper.getBaseRef(getActivity()).child("users").child(Long.toString(user.id)).child("systemMessage");
                systemMessageRef.push().setValue(systemMessage);
                participants.add(new Participant(user.id, user.isGroupAdmin()));
            }

            // Sent to the removed participant
            SystemMessage systemMessage = new SystemMessage();
            systemMessage.projectTitle = mChat.title;
            systemMessage.projectId = mChat.id;
            systemMessage.action = FirebaseHelper.ACTION_LEFT_GROUP;
            Firebase systemMessageRef = FirebaseHelper.getBaseRef(getActivity()).child("users").child(Long.toString(removedParticipant.id)).child("systemMessage");
            systemMessageRef.push().setValue(systemMessage);
            // If the last member was removed, this list is empty and Firebase keeps its old
            // participant map.
            updateParticipantsInFirebase(participants);
        }

    }

    /**
     * Nothing is sent, and no dialog is shown, when there are no stored credentials.
     */
    public void addNewParticipants(ArrayList<User> participants) {
        MyCreds myCreds = MyCreds.getInstance(getActivity());
        if (myCreds != null) {
            mProgressDialog = new ProgressDialog(getActivity());
            Utils.showProgressDialog(mProgressDialog, getString(R.string.task_please_wait));

            StringBuilder participantId = new StringBuilder();
            for (User participant : participants) {
                if (participantId.length() > 0)
                    participantId.append(",");
                // Ids 5, 9 and 12 become "5,9,12": a comma goes in only once the builder has text,
                // so there is no leading comma.
                participantId.append(participant.id);
            }

            String addParticipantUrl = ApiRequests.addNewParticipantsRequest(
                    myCreds.mOrgName, myCreds.mTokenId, myCreds.mUserId,
                    mGroupId, participantId.toString().trim());
            // The listener keeps the User objects so a success can add them locally; failures go
            // to this fragment's onErrorResponse.
            VolleyRequests.getInstance(getActivity()).requestAddParticipants(addParticipantUrl,
                    new AddParticipantsListener(participants), this);
        }
    }

    public void removeParticipant(User participant) {
        MyCreds myCreds = MyCreds.getInstance(getActivity());

        if (myCreds != null) {
            mProgressDialog = new ProgressDialog(getActivity());
            Utils.showProgressDialog(mProgressDialog, getString(R.string.task_please_wait));
            String removeParticipantRequestUrl = ApiRequests.removeParticipantRequest(
                    myCreds.mOrgName, myCreds.mTokenId, myCreds.mUserId, mGroupId, participant.id);
            // Errors go to onErrorResponse, which dismisses the dialog and redraws the unchanged
            // list.
            VolleyRequests.getInstance(getActivity()).requestRemoveParticipant(removeParticipantRequestUrl,
                    new RemoveParticipantListener(participant), this);
        }

    }

    /**
     * True only if the current user's id is in mParticipantList with the admin flag; an empty list
     * gives false.
     */
    private boolean isUserGroupAdmin() {
        long userId = MyCreds.getInstance(getActivity()).mUserId;
        for (User participant : mParticipantList)
            if (participant.id == userId && participant.isGroupAdmin())
                return true;
        return false;
    }

    /*=========================================================================
                                ADAPTER CALL-BACKS
    =========================================================================*/

    @Override
    public void onItemSelected(Object item) {
        // The cast assumes the adapter passes only User items.
        User user = (User) item;
        redirectToUserProfile(getActivity(), user.id);
    }

    /*=========================================================================
                                LISTENER CALL-BACK
    =========================================================================*/

    @Override
    public void onAppLayoutOffsetChanged(int verticalOffset) {
        // Pull-to-refresh works only at offset 0: an offset of -120 disables it, so a pull gesture
        // is not taken while the layout is scrolled.
        mSwipeRefreshLayout.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (isAdded()) {
            progressBar.setVisibility(View.GONE);
            if (mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);
            // Redraws whatever list is already held, so a failed refresh keeps the earlier data on
            // screen.
            populateData();
            mSwipeRefreshLayout.setEnabled(true);
            Utils.dismissProgressDialog(mProgressDialog);

            try {
                // Exceptions from building or showing the Snackbar are swallowed so the error path
                // cannot crash the screen.
                Snackbar.make(rvParticipants, VolleyErrorHelper.getMessage(error, getActivity()), Snackbar.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onResponse(final ParticipantListResponse response) {
        if (response != null && response.isSuccess() && response.participantList != null) {
            new AsyncTask<Void, Void, ArrayList<User>>() {
                @Override
                protected ArrayList<User> doInBackground(Void... params) {
                    SqlManager sqlManager = SqlManager.getInstance(getActivity());
                    sqlManager.openDatabase();

                    // Clearing the group first means users dropped on the server also disappear
                    // locally.
                    sqlManager.removeAllParticipants(mGroupId);

                    for (User user : response.participantList)
                        sqlManager.insertParticipant(mGroupId, user.id, user.isGroupAdmin());

                    // The displayed list is read back from the database, not taken straight from
                    // the response.
                    ArrayList<User> participantList = sqlManager.getGroupParticipants(mGroupId);
                    sqlManager.closeDatabase();
                    return participantList;
                }

                @Override
                protected void onPostExecute(ArrayList<User> participantList) {
                    super.onPostExecute(participantList);
                    // A result that arrives after the fragment is detached still updates the
                    // database but is not shown.
                    if (isAdded()) {
                        mParticipantList.clear();
                        mParticipantList.addAll(participantList);
                        populateData();
                        progressBar.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setEnabled(true);
                    }
                }
            }.execute();
        } else {
            if (isAdded()) {
                // Shows the server's trimmed apiMessage if there is one, otherwise the generic
                // error text.
                Snackbar.make(rvParticipants, response != null && response.apiMessage != null ? response.apiMessage.trim() : getString(R.string.error_general), Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    }

    /*=========================================================================
                                CLICK LISTENERS
    =========================================================================*/

    public void showAddParticipantDialog() {
        // Current ids go to the dialog so people already in the group can be told apart there.
        ArrayList<Long> participantIdList = new ArrayList<>();
        for (User participant : mParticipantList)
            participantIdList.add(participant.id);

        mAddParticipantDialog = new AddParticipantDialogBuilder(getActivity(), participantIdList) {
            @Override
            public void onParticipantsAdded(ArrayList<User> newParticipantList) {
                // An empty selection, or a fragment that is no longer attached, sends no request.
                if (newParticipantList.size() > 0 && isAdded())
                    addNewParticipants(newParticipantList);
            }
        }.display();
    }

    /*=========================================================================
                                LISTENERS
    =========================================================================*/

    @Override
    public void onSearch(String keyword) {
        // Filtering runs at once on each keyword; an empty keyword restores the full list.
        mSearchKeyword = keyword;
        filterResults();
    }

    @Override
    public void onRefresh() {
        fetchParticipantList(true);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press to close the open dialog; false lets the host
        // handle it.
        if (mAddParticipantDialog != null && mAddParticipantDialog.isShowing()) {
            mAddParticipantDialog.dismiss();
            return true;
        }
        return false;
    }

    /*=========================================================================
                                        INTERNAL CLASSES
    =========================================================================*/

    private class FetchLocalParticipantTask extends AsyncTask<Void, Void, ArrayList<User>> {

        /*=========================================================================
                                    DO IN BACKGROUND
        =========================================================================*/

        @Override
        protected ArrayList<User> doInBackground(Void... params) {
            SqlManager sqlManager = SqlManager.getInstance(getActivity());
            sqlManager.openDatabase();
            // Reads only the stored rows for this group; the server answer replaces them later in
            // onResponse.
            ArrayList<User> participants = sqlManager.getGroupParticipants(mGroupId);
            sqlManager.closeDatabase();
            return participants;
        }

        @Override
        protected void onPostExecute(ArrayList<User> participants) {
            super.onPostExecute(participants);
            // the lists the adapter shows change on the UI thread only
            mParticipantList.clear();
            // Fills both lists with the whole unfiltered set, ignoring any keyword, and leaves the
            // progress bar and no-result text untouched.
            mParticipantList.addAll(participants);

            mSearchResultList.clear();
            mSearchResultList.addAll(mParticipantList);
            mAdapter.setUserAsAdmin(isUserGroupAdmin() && !mChat.isGeneralGroup());
            mAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Keeps the user being removed so its id is available when the server confirms.
     */
    private class RemoveParticipantListener implements Response.Listener<RemoveParticipantsResponse> {
        private User removedParticipant;

        public RemoveParticipantListener(User removedParticipant) {
            this.removedParticipant = removedParticipant;
        }

        /*=========================================================================
                                    LISTENER CALL-BACK
        =========================================================================*/

        @Override
        public void onResponse(RemoveParticipantsResponse response) {
            // The local and Firebase removal runs even if the fragment is detached; only the
            // failure Snackbar needs the fragment attached.
            if (response != null && response.isSuccess())
                removeParticipantFromList(removedParticipant.id, true);
            else if (isAdded())
                Snackbar.make(rvParticipants, response != null && response.apiMessage != null ?
                        response.apiMessage.trim() : getString(R.string.error_general), Snackbar.LENGTH_LONG).show();
            // Dismissed on success and on failure alike, so the wait dialog does not stay open.
            Utils.dismissProgressDialog(mProgressDialog);
        }
    }

    /**
     * Keeps the selected users so a successful answer can insert them locally and notify everyone.
     */
    private class AddParticipantsListener implements Response.Listener<AddParticipantsResponse> {
        private ArrayList<User> newParticipantList;

        public AddParticipantsListener(ArrayList<User> newParticipantList) {
            this.newParticipantList = newParticipantList;
        }

        /*=========================================================================
                                    LISTENER CALL-BACK
        =========================================================================*/

        @Override
        public void onResponse(AddParticipantsResponse response) {
            if (response != null && response.isSuccess())
                addNewParticipantsToList(newParticipantList, true);
            else if (isAdded())
                Snackbar.make(rvParticipants, response != null && response.apiMessage != null ?
                        response.apiMessage.trim() : getString(R.string.error_general), Snackbar.LENGTH_LONG).show();
            // Dismissed whatever the outcome; transport errors are dismissed by onErrorResponse
            // instead.
            Utils.dismissProgressDialog(mProgressDialog);
        }
    }


}
