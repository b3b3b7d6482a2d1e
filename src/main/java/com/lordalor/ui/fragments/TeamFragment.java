/*
 * Shows the organization's team in a pull-to-refresh list that a search keyword can filter. The
 * full member list belongs to HomeActivity and is shared by reference. filterData copies the
 * members that match the current keyword into mSearchList, the list the adapter displays. A
 * refresh, started once the activity exists or by a pull, sends one request at a time. A
 * successful response is written to the local database on a background task, read back, and copied
 * into the shared list before the filter runs again.
 */
package com.lordalor.ui.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Chat;
import com.lordalor.models.MyCreds;
import com.lordalor.models.OrganizationTeamListResponse;
import com.lordalor.models.User;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyRequests;
import com.lordalor.ui.activities.HomeActivity;
import com.lordalor.ui.adapters.TeamListAdapter;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class TeamFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        Response.Listener<OrganizationTeamListResponse>, Response.ErrorListener {
    @Bind(R.id.swipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Bind(R.id.rvOrgTeam)
    RecyclerView rvOrgTeam;

    @Bind(R.id.tvNoResult)
    CFTextView tvNoResult;

    private TeamListAdapter mAdapter;
    /**
     * Same object as HomeActivity.mTeamList, so refilling it in onPostExecute also changes what
     * the activity holds.
     */
    private ArrayList<User> mTeamList;
    /**
     * Backing list of the adapter; it is rebuilt in place, never replaced, so the adapter keeps
     * seeing the same object.
     */
    private ArrayList<User> mSearchList = new ArrayList<>();
    private String mSearchKeyword;
    /**
     * Set while a request is in flight so that overlapping refreshes do not send a second one;
     * both Volley callbacks clear it.
     */
    private boolean isTeamLoading = false;


    public TeamFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_team, container, false);
        init(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner is started by hand because setRefreshing does not call onRefresh;
        // fetchOrganizationTeamList stops it again when no credentials exist.
        mSwipeRefreshLayout.setRefreshing(true);
        fetchOrganizationTeamList();
    }

    /**
     * Initialize the views.
     *
     * @param rootView The parent view reference.
     */
    private void init(View rootView) {
        ButterKnife.bind(this, rootView);
        // The host must be a HomeActivity, and its list is taken by reference, not copied.
        mTeamList = ((HomeActivity) getActivity()).mTeamList;
        setupList();

        mSwipeRefreshLayout.setOnRefreshListener(this);
        Utils.setPTRColors(mSwipeRefreshLayout);
    }

    private void setupList() {
        rvOrgTeam.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvOrgTeam.setLayoutManager(mLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        rvOrgTeam.setItemAnimator(itemAnimator);
        int xMargin = getResources().getDimensionPixelOffset(R.dimen.margin_medium);
        int size = getResources().getDimensionPixelSize(R.dimen.avatar_thumb_size);
        // The left inset of two margins plus the avatar width starts each divider past the avatar;
        // for example, a 16px margin and a 40px avatar give a 72px left inset and a 16px right
        // inset.
        rvOrgTeam.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .color(Color.parseColor("#dae1e5"))
                .sizeResId(R.dimen.divider_size)
                .margin(xMargin * 2 + size, xMargin)
                .build());

        mAdapter = new TeamListAdapter(getActivity(), mSearchList) {
            @Override
            public void onMemberClick(View v, int position) {
                // position indexes the filtered mSearchList, not the full team, and a chat opens
                // only when the tapped member is not the signed-in user.
                User user = TeamFragment.this.mSearchList.get(position);
                MyCreds myCreds = MyCreds.getInstance(TeamFragment.this.getActivity());
                if (myCreds != null && myCreds.mUserId != user.id) {
                    ((HomeActivity) TeamFragment.this.getActivity()).startChatActivity(user.contactId, Chat.CONTACT);
                }
            }
        };

        rvOrgTeam.setAdapter(mAdapter);
    }

    public void refreshList() {
        if (mAdapter != null) {
            filterData();
        }
    }

    private void filterData() {
        mSearchList.clear();
        // An empty or null keyword shows every member.
        if (TextUtils.isEmpty(mSearchKeyword)) {
            mSearchList.addAll(mTeamList);
        } else {
            for (User user : mTeamList) {
                if (user.matches(mSearchKeyword)) {
                    mSearchList.add(user);
                }
            }
        }
        mAdapter.notifyDataSetChanged();

        // The no-result text appears only when a keyword is set and nothing matches, so an empty
        // team with no keyword leaves it hidden.
        tvNoResult.setVisibility(!TextUtils.isEmpty(mSearchKeyword) && mSearchList.size() == 0 ?
                View.VISIBLE : View.GONE);
    }

    private void fetchOrganizationTeamList() {
        if (!isTeamLoading) {
            isTeamLoading = true;
            MyCreds myCreds = MyCreds.getInstance(getActivity());
            if (myCreds != null) {
                // Pull-to-refresh is disabled while the request runs; the callbacks or
                // onPostExecute enable it again.
                mSwipeRefreshLayout.setEnabled(false);
                String requestUrl = ApiRequests.organizationTeamListRequest(myCreds.mOrgName,
                        myCreds.mTokenId, myCreds.mUserId, 0,
                        0, "", myCreds.mOrgRole);
                VolleyRequests.getInstance(getActivity()).requestOrganizationTeamList(
                        requestUrl, this, this);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                isTeamLoading = false;
            }
        }
    }

    @Override
    public void onSearch(String keyword) {
        mSearchKeyword = keyword;
        filterData();
    }

    //---------------------------- listeners ---------------------------//

    @Override
    public void onRefresh() {
        fetchOrganizationTeamList();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (isAdded()) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(true);
            Snackbar.make(mSwipeRefreshLayout, getString(R.string.error_list_refresh),
                    Snackbar.LENGTH_SHORT).show();
        }
        isTeamLoading = false;
    }

    @Override
    public void onResponse(OrganizationTeamListResponse response) {
        // A null orgTeamList counts as a failure, while an empty one goes to the job, which
        // returns null and leaves mTeamList unchanged.
        if (response != null && response.isSuccess() && response.orgTeamList != null) {
            new SyncTeamListJob().execute(response.orgTeamList);
        } else {
            if (isAdded()) {
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
                Snackbar.make(mSwipeRefreshLayout, getString(R.string.error_list_refresh),
                        Snackbar.LENGTH_SHORT).show();
            }
        }
        // The flag is released here, before SyncTeamListJob finishes, so a pull during the
        // database sync can start another request.
        isTeamLoading = false;
    }

    //-------------------------------- AsyncTask ------------------------------------------------//

    private class SyncTeamListJob extends AsyncTask<ArrayList<User>, Void, ArrayList<User>> {

        @Override
        protected ArrayList<User> doInBackground(ArrayList<User>... arrayLists) {
            ArrayList<User> teamList = null;
            // isAdded is checked on the worker thread because the database needs getActivity; an
            // empty list or a detached fragment yields null.
            if (arrayLists[0] != null && arrayLists[0].size() > 0 && isAdded()) {
                SqlManager sqlManager = SqlManager.getInstance(getActivity());
                sqlManager.openDatabase();
                for (User u : arrayLists[0]) {
                    sqlManager.insertOrganizationMember(u);
                }

                // The list shown is read back from the database after the inserts, not taken from
                // the response itself.
                teamList = sqlManager.getOrganizationMemberList(true, null);
                sqlManager.closeDatabase();
            }
            return teamList;
        }

        @Override
        protected void onPostExecute(ArrayList<User> teamList) {
            super.onPostExecute(teamList);
            // the list the search reads changes on the UI thread only
            if (teamList != null) {
                mTeamList.clear();
                mTeamList.addAll(teamList);
            }
            // The shared list is updated even when the fragment is detached; only the view work
            // waits for isAdded.
            if (isAdded()) {
                filterData();

                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    }

}
