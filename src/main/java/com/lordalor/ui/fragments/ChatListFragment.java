/*
 * Keeps two lists: mChatList with every chat read from the database, and mSearchList with those
 * whose title matches the search keyword, which the adapter shows. refreshList re-reads the
 * database and then filters. onSearch changes the keyword and filters again. A broadcast receiver,
 * registered while the view exists, refreshes on new messages and new chats and changes mute flags
 * in place on a mass mute.
 */
package com.lordalor.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Chat;
import com.lordalor.ui.activities.HomeActivity;
import com.lordalor.ui.adapters.ChatListAdapter;
import com.lordalor.utils.Broadcasts;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The recent chats of the signed-in user, newest first
 */
public class ChatListFragment extends BaseFragment {
    /**
     * Both views are set by ButterKnife.bind in init and are only valid between onCreateView and
     * onDestroyView.
     */
    @Bind(R.id.rvChats)
    RecyclerView rvChats;

    @Bind(R.id.tvNoResult)
    CFTextView tvNoResult;

    private ChatListAdapter mAdapter;
    /**
     * Holds every chat from the last database read, whatever the search.
     */
    private ArrayList<Chat> mChatList = new ArrayList<>();
    /**
     * The adapter's own list, so it is cleared and refilled in place and never replaced with a new
     * one.
     */
    private ArrayList<Chat> mSearchList = new ArrayList<>();
    private String mSearchKeyword;

    public ChatListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
        init(rootView);
        return rootView;
    }

    private void init(View rootView) {
        ButterKnife.bind(this, rootView);
        rvChats.setHasFixedSize(true);
        rvChats.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The position a click gives is an index into mSearchList, the same list the rows are
        // drawn from, so it matches while a search is on. The host activity must be a
        // HomeActivity.
        mAdapter = new ChatListAdapter(getActivity(), mSearchList) {
            @Override
            public void onChatClick(View v, int position) {
                Chat chat = ChatListFragment.this.mSearchList.get(position);
                ((HomeActivity) ChatListFragment.this.getActivity()).startChatActivity(chat.id, chat.type);
            }
        };
        rvChats.setAdapter(mAdapter);

        // Registered here and unregistered in onDestroyView, so each view made gets exactly one
        // registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Broadcasts.ACTION_NEW_MESSAGE);
        filter.addAction(Broadcasts.ACTION_NEW_CHAT_STARTED);
        filter.addAction(Broadcasts.ACTION_MASS_MUTE_TOGGLE);
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // reading a chat, sending from it or editing it sends no broadcast
        refreshList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Reads the chats again from the database
     */
    public void refreshList() {
        // The database is opened just for this read and closed straight after.
        SqlManager sqlManager = SqlManager.getInstance(getActivity());
        sqlManager.openDatabase();
        mChatList.clear();
        mChatList.addAll(sqlManager.getChatListWLM());
        sqlManager.closeDatabase();
        filterData();
    }

    private void filterData() {
        mSearchList.clear();
        // The keyword is matched as given, and titles are lower-cased with the default locale, so
        // the host must pass lower-case text. For example, "des" matches "Design Team". A null or
        // empty keyword shows every chat.
        if (TextUtils.isEmpty(mSearchKeyword)) {
            mSearchList.addAll(mChatList);
        } else {
            for (Chat chat : mChatList) {
                if (chat.title != null && chat.title.toLowerCase(Locale.getDefault()).contains(mSearchKeyword)) {
                    mSearchList.add(chat);
                }
            }
        }
        mAdapter.notifyDataSetChanged();

        // "No result" shows only while searching with no matches. An empty list with no keyword
        // shows nothing.
        tvNoResult.setVisibility(!TextUtils.isEmpty(mSearchKeyword) && mSearchList.size() == 0 ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public void onSearch(String keyword) {
        // Kept so that later refreshes and broadcasts filter with the same keyword.
        mSearchKeyword = keyword;
        filterData();
    }

    //---------------------------- listeners ---------------------------//

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both lists hold the same Chat objects, so changing the flag in mChatList also
            // changes the rows shown. EXTRA_CHAT_TYPE defaults to Chat.ANY, which mutes or unmutes
            // every chat.
            if (Broadcasts.ACTION_MASS_MUTE_TOGGLE.equals(intent.getAction())) {
                // the database is updated on another thread: set the flag here
                int isMuted = intent.getBooleanExtra(Broadcasts.EXTRA_IS_MUTED, false) ? 1 : 0;
                int chatType = intent.getIntExtra(Broadcasts.EXTRA_CHAT_TYPE, Chat.ANY);
                for (Chat chat : mChatList) {
                    if (chatType == Chat.ANY || chat.type == chatType) {
                        chat.isMuted = isMuted;
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // A new message or a new chat changes order and previews, so the list is read
                // again from the database.
                refreshList();
            }
        }
    };
}
