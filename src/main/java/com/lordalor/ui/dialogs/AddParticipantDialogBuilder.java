/*
 * Shows a searchable list of organization members from which the user picks participants to add.
 * The constructor binds the views, configures the RecyclerView and starts a background load
 * through SqlManager, passing in the current participant ids. When the load ends, the result list
 * is seeded with every member, the adapter is built over that list and a first filter pass runs.
 * Each keystroke stores a lowercased, trimmed keyword and refilters the same result list in place.
 * The add button hands the adapter's selected users to onParticipantsAdded, which subclasses
 * override.
 */
package com.lordalor.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.models.User;
import com.lordalor.ui.adapters.AddParticipantAdapter;
import com.lordalor.widgets.CFEditText;
import com.lordalor.widgets.CFTextView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class AddParticipantDialogBuilder extends AlertDialog.Builder
        implements DialogInterface.OnClickListener, TextWatcher {

    private String mSearchKeyword;
    private AlertDialog mDialog;
    private AddParticipantAdapter mAdapter;
    private ArrayList<Long> mParticipantIdList;
    private ArrayList<User> mOrgTeamList = new ArrayList<>();
    /**
     * Only cleared and refilled in place, never reassigned, because it is the list passed to the
     * adapter.
     */
    private ArrayList<User> mSearchResultList = new ArrayList<>();

    @Bind(R.id.etSearch) CFEditText etSearch;
    @Bind(R.id.rvOrgTeam) RecyclerView rvOrgTeam;
    @Bind(R.id.tvNoResult) CFTextView tvNoResult;

    public AddParticipantDialogBuilder(Context context, ArrayList<Long> participantIdList) {
        super(context, R.style.AlertDialogStyle);
        mParticipantIdList = participantIdList;
        init();
    }

    private void init() {
        View contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_add_participants, null);
        ButterKnife.bind(this, contentView);

        rvOrgTeam.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rvOrgTeam.setLayoutManager(linearLayoutManager);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        defaultItemAnimator.setSupportsChangeAnimations(false);
        rvOrgTeam.setItemAnimator(defaultItemAnimator);

        int padding = getContext().getResources()
                .getDimensionPixelOffset(R.dimen.margin_small);
        int thumbSize = getContext().getResources()
                .getDimensionPixelSize(R.dimen.avatar_thumb_size_small);
        // The divider is inset by the thumbnail size plus twice the padding on the left and by the
        // padding on the right. For example, a 40 px thumbnail and 8 px padding give 56 px on the
        // left and 8 px on the right.
        rvOrgTeam.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext())
                        .color(ContextCompat.getColor(getContext(), R.color.dividerColor))
                        .sizeResId(R.dimen.divider_size)
                        .margin(thumbSize + padding * 2, padding)
                        .build()
        );

        etSearch.addTextChangedListener(this);
        // Until this load finishes mAdapter stays null, so filtering only updates the lists and a
        // tap on the add button adds nothing.
        new FetchOrgMemberListTask().execute();

        setView(contentView);
    }

    private void populateData() {
        mAdapter = new AddParticipantAdapter(getContext(), mSearchResultList);
        rvOrgTeam.setAdapter(mAdapter);

        // Applies any keyword typed while loading was still running.
        filterResult();
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        rvOrgTeam.startAnimation(fadeIn);
    }

    private void filterResult() {
        // Example: the keyword "jo" matches first name "John" or user name "jordan", since each
        // field is lowercased and tested with startsWith; an empty keyword keeps everyone.
        mSearchResultList.clear();

        if (TextUtils.isEmpty(mSearchKeyword)) {
            mSearchResultList.addAll(mOrgTeamList);
        } else {
            for (User user : mOrgTeamList) {
                if ((user.firstName != null && user.firstName.toLowerCase().startsWith(mSearchKeyword))
                        || (user.lastName != null) && user.lastName.toLowerCase().startsWith(mSearchKeyword)
                        || (user.getFullName() != null && user.getFullName().toLowerCase().startsWith(mSearchKeyword))
                        || (user.userName != null && user.userName.toLowerCase().startsWith(mSearchKeyword))) {
                    mSearchResultList.add(user);
                }
            }
        }

        // Views and the button are touched only once the adapter exists, using mDialog set in
        // display. The add button stays disabled whenever nothing matches.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            tvNoResult.setVisibility(mSearchResultList.size() == 0 ? View.VISIBLE : View.GONE);
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mSearchResultList.size() > 0);
        }
    }

    public AlertDialog display() {
        setTitle(null);
        setNegativeButton(getContext().getString(R.string.label_cancel), null);
        setPositiveButton(getContext().getString(R.string.label_add), this);
        mDialog = create();
        // With ADJUST_RESIZE, the dialog window shrinks when the soft keyboard opens rather than
        // being covered by it.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mDialog.show();

        return mDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mAdapter != null) {
            onParticipantsAdded(mAdapter.selectedUserList);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The keyword is lowercased to match the lowercased names in filterResult, and a null
        // sequence becomes an empty keyword.
        mSearchKeyword = s != null ? s.toString().toLowerCase().trim() : "";
        filterResult();
    }

    public void onParticipantsAdded(ArrayList<User> newParticipantList) { }

    @Override
    public void afterTextChanged(Editable s) { }

    /**
     * doInBackground runs off the UI thread and only opens, queries and closes the database,
     * replacing mOrgTeamList. onPostExecute runs on the UI thread, where the lists and views are
     * updated.
     */
    private class FetchOrgMemberListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SqlManager sqlManager = SqlManager.getInstance(getContext());
            sqlManager.openDatabase();
            mOrgTeamList = sqlManager.getOrganizationMemberList(true, mParticipantIdList);
            sqlManager.closeDatabase();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mSearchResultList.addAll(mOrgTeamList);
            populateData();
        }
    }
}
