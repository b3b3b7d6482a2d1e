/*
 * HomeActivity is the signed-in user's main screen, with two tabs for chats and team members. It
 * loads team members from the local database before the tabs are built. When credentials exist, it
 * signs into Firebase and watches the user's system-message node, adding or removing group chats
 * locally and refreshing the chat list. Chats are opened from the launch intent, from later
 * intents and from the result of group creation, and shared text or images are forwarded with the
 * first chat opened. Toolbar search text goes to whichever tab is showing, and owners or admins
 * can invite members by email through Volley.
 */
package com.lordalor.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.firebase.FirebaseHelper;
import com.lordalor.models.Chat;
import com.lordalor.models.InviteTeamMemberResponse;
import com.lordalor.models.Message;
import com.lordalor.models.MyCreds;
import com.lordalor.models.SystemMessage;
import com.lordalor.models.User;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.FirebaseAuthThread;
import com.lordalor.network.InsertNewChatJob;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyRequests;
import com.lordalor.ui.adapters.HomeTabAdapter;
import com.lordalor.ui.dialogs.AddMemberDialogBuilder;
import com.lordalor.ui.fragments.BaseFragment;
import com.lordalor.ui.fragments.ChatListFragment;
import com.lordalor.utils.Logger;
import com.lordalor.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Main screen of a signed-in user, the place chats are opened from
 */
public class HomeActivity extends BaseActivity implements SearchView.OnQueryTextListener
{
    /**
     * Matched in onActivityResult so only the group-creation screen's result opens a chat.
     */
    private static final int REQUEST_CREATE_GROUP = 11;

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.appBarLayout)
    AppBarLayout appBarLayout;
    @Bind(R.id.viewPager)
    ViewPager mViewPager;
    @Bind(R.id.tabLayout)
    TabLayout mTabLayout;
    @Bind(R.id.fabAddMember)
    FloatingActionButton fabAddMember;

    // Valid members of the team, shared with the team tab
    public ArrayList<User> mTeamList = new ArrayList<>();

    private HomeTabAdapter mTabAdapter;
    /**
     * System messages with a timestamp at or below this value are skipped. It starts at 0 and is
     * moved forward by the TimestampUpdateListener given to attachSystemMessageListener.
     */
    private long mInitialSystemTimestamp;
    /**
     * Kept so onDestroy can detach the listener. It stays null when there are no credentials,
     * because then no listener is attached.
     */
    private Firebase mSystemMessageRef;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        init();
        // Handles the launching intent; intents that arrive while the activity already exists go
        // through onNewIntent instead.
        openChatFromIntent(getIntent());
    }

    private void init()
    {
        ButterKnife.bind(this);

        MyCreds creds = MyCreds.getInstance(this);
        // With no credentials the toolbar gets a null title.
        configureToolbar(toolbar, creds != null ? creds.mOrgName : null, false);

        // The member list is read before the tab adapter exists, with the database opened and
        // closed around that single query.
        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        mTeamList.addAll(sqlManager.getOrganizationMemberList(true, null));
        sqlManager.closeDatabase();

        mTabAdapter = new HomeTabAdapter(getSupportFragmentManager(),
                new String[]{getString(R.string.title_chats), getString(R.string.title_team)});
        mViewPager.setAdapter(mTabAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));

        // Only owners and admins invite members
        fabAddMember.setVisibility(creds != null && (creds.isOrganizationOwner() || creds.isOrganizationAdmin()) ?
                View.VISIBLE : View.GONE);

        if (creds != null)
        {
            // Login success does nothing and failure is only logged; the system-message listener
            // below is attached without waiting for the result.
            new FirebaseAuthThread(creds.mFirebaseAuthToken)
            {
                @Override
                public void onLoginSuccess()
                {
                }

                @Override
                public void onLoginFailed()
                {
                    Logger.log("Firebase auth failed");
                }
            }.start();

            Utils.setupGCMPingAlarm(this);

            // The path is users, then the user id as text, then the system-message node.
            mSystemMessageRef = FirebaseHelper.getBaseRef(this)
                    .child(FirebaseHelper.NODE_USERS)
                    .child(Long.toString(creds.mUserId))
                    .child(FirebaseHelper.NODE_SYSTEM_MESSAGE);
            FirebaseHelper.attachSystemMessageListener(this, mSystemMessageRef, mSystemMessageListener,
                    new FirebaseHelper.TimestampUpdateListener()
                    {
                        @Override
                        public void onTimestampUpdated(long updatedTimestamp)
                        {
                            mInitialSystemTimestamp = updatedTimestamp;
                        }
                    });
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent matters because startChatActivity reads the shared text and
        // stream from getIntent(); without it the old intent's extras would be forwarded.
        setIntent(intent);
        openChatFromIntent(intent);
    }

    /**
     * Opens the chat named by the "chat_id"/"chat_type" extras; chat_id 0 just shows the chat list
     */
    private void openChatFromIntent(Intent intent)
    {
        if (intent != null && intent.hasExtra("chat_id"))
        {
            // The chats tab is selected whenever chat_id is present, even when its value is 0 or
            // below and no chat is opened.
            mViewPager.setCurrentItem(HomeTabAdapter.TAB_CHATS);
            long chatId = intent.getLongExtra("chat_id", 0);
            if (chatId > 0)
            {
                startChatActivity(chatId, intent.getIntExtra("chat_type", 0));
            }
        }
    }

    /**
     * Opens the conversation screen of a chat
     *
     * @param chatId   group id (type 1) or contact id (type 2)
     * @param chatType 1 for a group, 2 for a contact
     */
    public void startChatActivity(long chatId, int chatType)
    {
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("chat_id", chatId);
        i.putExtra("chat_type", chatType);
        // Copies whatever was shared into this activity, which may be null when nothing was
        // shared.
        i.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
        // An image shared into the app is sent to the picked chat
        i.setType(getIntent().getType());
        i.putExtra(Intent.EXTRA_STREAM, (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        startActivity(i);
        // What was shared goes to the first chat picked only
        getIntent().removeExtra(Intent.EXTRA_TEXT);
        getIntent().removeExtra(Intent.EXTRA_STREAM);
    }

    private void refreshChatList()
    {
        // The map can lack the fragment, or hold one not yet attached; both cases skip the
        // refresh. The cast relies on the chats tab holding a ChatListFragment.
        BaseFragment f = mTabAdapter.mFragmentMap.get(HomeTabAdapter.TAB_CHATS);
        if (f != null && f.isAdded())
        {
            ((ChatListFragment) f).refreshList();
        }
    }

    @OnClick(R.id.fabAddMember)
    public void onAddMemberClick()
    {
        new AddMemberDialogBuilder(this)
        {
            @Override
            public void onInviteMember(String emailAddress)
            {
                inviteMember(emailAddress);
            }
        }.showDialog();
    }

    private void inviteMember(String email)
    {
        MyCreds creds = MyCreds.getInstance(this);
        if (creds != null)
        {
            // The request carries organization name, token and user id along with the email.
            // Nothing is sent when credentials are missing.
            String request = ApiRequests.inviteTeamMemberRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, email);
            VolleyRequests.getInstance(this).requestInviteTeamMember(request, mInviteResponseListener, mInviteErrorListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        setupToolbarSearch(this, menu, this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The three app items are consumed here; any other item is passed to the base class.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.action_create_group:
                startActivityForResult(new Intent(this, CreateEditGroupActivity.class), REQUEST_CREATE_GROUP);
                break;

            case R.id.action_broadcasts:
                startActivity(new Intent(this, BroadcastActivity.class));
                break;

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled creation, or one with no data, opens nothing. Otherwise the returned
        // intent's chat_id and chat_type extras select the new chat.
        if (requestCode == REQUEST_CREATE_GROUP && resultCode == RESULT_OK && data != null)
        {
            openChatFromIntent(data);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Filtering happens as the text changes, so submitting does nothing here and returns
        // false.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        String searchedText = "";
        if (newText != null)
        {
            // For example, "  Bob " becomes "bob". A null query becomes an empty string.
            searchedText = newText.trim().toLowerCase(Locale.getDefault());
        }

        // Only the tab currently showing receives the keyword.
        BaseFragment f = mTabAdapter.mFragmentMap.get(mViewPager.getCurrentItem());
        if (f != null && f.isAdded())
        {
            f.onSearch(searchedText);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mSystemMessageRef != null)
        {
            // Detaches the system-message listener once the activity is destroyed.
            mSystemMessageRef.removeEventListener(mSystemMessageListener);
        }
    }

    //---------------------------- listeners ---------------------------//

    private Response.Listener<InviteTeamMemberResponse> mInviteResponseListener = new Response.Listener<InviteTeamMemberResponse>()
    {
        @Override
        public void onResponse(InviteTeamMemberResponse response)
        {
            // Shows the server's message trimmed, or the general error text when the response or
            // its message is missing.
            Snackbar.make(mViewPager, response != null && response.apiMessage != null ?
                    response.apiMessage.trim() : getString(R.string.error_general), Snackbar.LENGTH_LONG).show();
        }
    };

    private Response.ErrorListener mInviteErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            Snackbar.make(mViewPager, VolleyErrorHelper.getMessage(error, HomeActivity.this), Snackbar.LENGTH_LONG).show();
        }
    };

    private ChildEventListener mSystemMessageListener = new ChildEventListener()
    {
        @Override
        public void onChildAdded(DataSnapshot ds, String s)
        {
            SystemMessage sm = ds.getValue(SystemMessage.class);
            // A missing timestamp counts as 0, which can never pass the check below because the
            // threshold starts at 0. For example, with a threshold of 1000, a message at 1500 is
            // handled and one at 900 is ignored.
            long nTs = sm.getTimestampLong() != null ? sm.getTimestampLong() : 0;
            if (nTs > mInitialSystemTimestamp)
            {
                switch (sm.action)
                {
                    case FirebaseHelper.ACTION_JOINED_NEW_GROUP:
                    case FirebaseHelper.ACTION_SELF_GROUP_CREATE:
                        // Joining or creating a group starts an InsertNewChatJob for the group id
                        // with an empty Message. The chat list refreshes in its onResult.
                        new InsertNewChatJob(HomeActivity.this, sm.projectId, Chat.GROUP, new Message())
                        {
                            @Override
                            public void onResult(Chat chat)
                            {
                                refreshChatList();
                            }
                        }.init();
                        break;

                    case FirebaseHelper.ACTION_LEFT_GROUP:
                    case FirebaseHelper.ACTION_GROUP_DELETED:
                        // Leaving a group or its deletion removes the local group chat right away,
                        // then refreshes the list.
                        SqlManager sqlManager = SqlManager.getInstance(HomeActivity.this);
                        sqlManager.openDatabase();
                        sqlManager.removeChat(sm.projectId, Chat.GROUP);
                        sqlManager.closeDatabase();
                        refreshChatList();
                        break;
                }
            }
        }

        // Only additions under the node are acted on; changes, removals, moves and cancellation
        // are ignored.
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s)
        {
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot)
        {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s)
        {
        }

        @Override
        public void onCancelled(FirebaseError firebaseError)
        {
        }
    };
}
