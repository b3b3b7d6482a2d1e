/*
 * Shows details of a chat passed in the launching intent. A group chat gets a tabbed pager of
 * fragments with a floating add button, and any other chat gets a single media list in a frame.
 * While open, the activity listens on the signed-in user's system-message node in Firebase. It
 * applies membership changes to mChat and the participants tab, or closes behind a dialog when the
 * user is removed or the group is deleted. Search text, activity results, permission results, app
 * bar offsets and back presses are passed on to the hosted fragments.
 */
package com.lordalor.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.lordalor.R;
import com.lordalor.firebase.FirebaseHelper;
import com.lordalor.models.Chat;
import com.lordalor.models.MyCreds;
import com.lordalor.models.SystemMessage;
import com.lordalor.models.User;
import com.lordalor.ui.adapters.ChatInfoTabAdapter;
import com.lordalor.ui.dialogs.ConfirmationDialog;
import com.lordalor.ui.fragments.BaseFragment;
import com.lordalor.ui.fragments.MediaListFragment;
import com.lordalor.ui.fragments.ParticipantListFragment;
import com.lordalor.utils.JacksonRequest;
import com.lordalor.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatInfoActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        AppBarLayout.OnOffsetChangedListener, SearchView.OnQueryTextListener {
    @Bind(R.id.appBarLayout)
    AppBarLayout appBarLayout;
    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.viewPager)
    ViewPager mViewPager;
    @Bind(R.id.content_frame)
    FrameLayout flContent;
    @Bind(R.id.tabLayout)
    TabLayout mTabLayout;
    @Bind(R.id.fabAdd)
    FloatingActionButton fabAdd;
    /**
     * Read from the "chat" intent extra. Its participantList is edited in place by the
     * system-message listener, and its type picks the group or single-frame path in most
     * callbacks.
     */
    public Chat mChat;
    /**
     * Created only for group chats, so a null value elsewhere marks the single-frame layout. Its
     * mFragmentMap is looked up by tab position.
     */
    private ChatInfoTabAdapter mTabAdapter;
    /**
     * Cut-off for system messages: onChildAdded ignores any message whose timestamp is not
     * greater. It starts at 0 and is replaced by each value the TimestampUpdateListener delivers.
     */
    private long mInitialSystemTimestamp;
    /**
     * Kept so onDestroy can detach mSystemMessageListener from the same node it was attached to.
     */
    private Firebase mSystemMessageRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_info);
        Logger.log(Log.ERROR, "onCreate");
        init();
    }

    /**
     * Without credentials the activity shows a toast and finishes before binding views, reading
     * mChat or attaching the listener, so none of those are set on that path.
     */
    private void init() {
        MyCreds creds = MyCreds.getInstance(this);
        if (creds == null) {
            Toast.makeText(this, getString(R.string.error_not_logged_in), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            ButterKnife.bind(this);
            // Falls back to tab 0 when the extra is absent.
            int mSelectedTab = getIntent().getIntExtra("selectedTab", 0);
            // mChat is dereferenced on the next line, so the launching intent must carry this
            // extra.
            mChat = getIntent().getParcelableExtra("chat");
            configureToolbar(toolbar, mChat.type == Chat.GROUP ? mChat.title : getString(R.string.title_media), true);
            if (mChat.type == Chat.GROUP) {
                flContent.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);
                mTabLayout.setVisibility(View.VISIBLE);
                mTabAdapter = new ChatInfoTabAdapter(getSupportFragmentManager());
                mViewPager.setAdapter(mTabAdapter);
                // The starting tab is selected before this activity is added as page listener, so
                // onPageSelected is not called for it. The explicit toggleFabVisibility call below
                // sets the button for the first tab instead.
                mViewPager.setCurrentItem(mSelectedTab);
                mViewPager.addOnPageChangeListener(this);
                toggleFabVisibility(mSelectedTab);
                mTabLayout.setupWithViewPager(mViewPager);
                mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));
            } else {
                flContent.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.GONE);
                mTabLayout.setVisibility(View.GONE);
                // Without tabs, the toolbar's scroll flags are replaced by the enter-always flag
                // alone.
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MediaListFragment()).commit();
            }
            // Node of the signed-in user, for example users/42/systemMessage for user id 42.
            mSystemMessageRef = FirebaseHelper.getBaseRef(this)
                    .child("users")
                    .child(Long.toString(creds.mUserId))
                    .child("systemMessage");
            // The timestamp callback moves the cut-off that onChildAdded compares against, so only
            // messages newer than it are acted on.
            FirebaseHelper.attachSystemMessageListener(this, mSystemMessageRef, mSystemMessageListener, new FirebaseHelper.TimestampUpdateListener() {
                @Override
                public void onTimestampUpdated(long updatedTimestamp) {
                    mInitialSystemTimestamp = updatedTimestamp;
                }
            });
        }
    }

    /**
     * Only onChildAdded does any work. It reads each added child as a SystemMessage and dispatches
     * on its action, and every action acts only when projectId matches the chat being shown.
     */
    private ChildEventListener mSystemMessageListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot ds, String s) {
            SystemMessage sm = ds.getValue(SystemMessage.class);
            // A missing timestamp counts as 0, which never passes the check while the cut-off is 0
            // or more.
            long nTs = sm.getTimestampLong() != null ? sm.getTimestampLong() : 0;
            if (nTs > mInitialSystemTimestamp) {
                switch (sm.action) {
                    case FirebaseHelper.ACTION_NEW_USER_JOINED_GROUP://User added for this project while currently browsing this chat
                        if (mChat.type == Chat.GROUP && mChat.id == sm.projectId) {
                            ObjectMapper om = JacksonRequest.ObjectMapperHolder.getObjectMapper();
                            try {
                                // Here userData holds a JSON array of users, parsed with the
                                // shared Jackson mapper into an ArrayList<User>.
                                ArrayList<User> newParticipantList = om.readValue(sm.userData, om.getTypeFactory().constructCollectionType(ArrayList.class, User.class));
                                // Users are matched by id, so no one is added twice. For example,
                                // parsed ids [3, 7] against existing [3] adds only 7.
                                for (User newParticipant : newParticipantList) {
                                    boolean exists = false;
                                    for (User existingUser : mChat.participantList) {
                                        if (newParticipant.id == existingUser.id) {//participant is already in list, do not re-add to list
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        mChat.participantList.add(newParticipant);
                                    }
                                }
                                if (mTabAdapter != null) {
                                    ParticipantListFragment f = (ParticipantListFragment) mTabAdapter.mFragmentMap.get(ChatInfoTabAdapter.TAB_PARTICIPANTS);
                                    if (f != null && f.isAdded()) {
                                        // The fragment receives the full parsed list, including
                                        // users that were already present in mChat.
                                        f.addNewParticipantsToList(newParticipantList, false);
                                    }
                                }
                            } catch (IOException e) {
                                // The only source of this exception is readValue, which runs
                                // before any change, so the participant list stays as it was.
                                e.printStackTrace();
                            }
                        }
                        break;
                    case FirebaseHelper.ACTION_LEFT_GROUP://User removed from this project while currently browsing this chat
                        if (mChat.id == sm.projectId) {//project to leave is currently active, force user to leave this chat
                            if (mChat.type == Chat.GROUP) {
                                if (mTabAdapter != null) {
                                    // Every tab fragment runs onCleanUp before the dialog that
                                    // closes the activity. A non-group chat with the same id is
                                    // left open.
                                    for (BaseFragment f : mTabAdapter.mFragmentMap.values()) {
                                        f.onCleanUp();
                                    }
                                }
                                showRemovedFromGroupDialog();
                            }
                        }
                        break;
                    case FirebaseHelper.ACTION_USER_LEFT_GROUP://Participant left group
                        if (mChat.type == Chat.GROUP && mChat.id == sm.projectId) {//remove participant from current project, if it is the active one
                            try {
                                // Here userData is a JSON object whose "userId" field identifies
                                // the participant who left.
                                long userId = new JSONObject(sm.userData).getLong("userId");
                                for (User existingUser : mChat.participantList) {
                                    if (userId == existingUser.id) {//participant is in list, remove from list
                                        // The break right after the removal stops the loop from
                                        // iterating over the changed list, and only the first
                                        // matching entry is removed.
                                        mChat.participantList.remove(existingUser);
                                        break;
                                    }
                                }
                                if (mTabAdapter != null) {
                                    ParticipantListFragment f = (ParticipantListFragment) mTabAdapter.mFragmentMap.get(ChatInfoTabAdapter.TAB_PARTICIPANTS);
                                    if (f != null && f.isAdded()) {
                                        f.removeParticipantFromList(userId, false);
                                    }
                                }
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case FirebaseHelper.ACTION_GROUP_DELETED://Group deleted
                        // Same teardown as ACTION_LEFT_GROUP, but it shows the group-deleted
                        // message instead.
                        if (mChat.id == sm.projectId && mChat.type == Chat.GROUP) {
                            if (mTabAdapter != null) {
                                for (BaseFragment f : mTabAdapter.mFragmentMap.values()) {
                                    f.onCleanUp();
                                }
                            }
                            showGroupDeletedDialog();
                        }
                        break;
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };


    /**
     * Both dialogs close the activity with result code 411 when their button is pressed, so the
     * caller gets the same code for removal and for deletion.
     */
    private void showGroupDeletedDialog() {
        new ConfirmationDialog(this, getString(R.string.title_alert), getString(R.string.label_group_deleted), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(411);
                finish();
            }
        }).display();
    }

    private void showRemovedFromGroupDialog() {
        new ConfirmationDialog(this, getString(R.string.title_alert), getString(R.string.label_removed_from_group), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(411);
                finish();
            }
        }).display();
    }

    /**
     * Because && binds tighter than ||, the button shows on the media tab for any user but on the
     * participants tab only for unrestricted users. For example, a restricted user on the
     * participants tab gets it hidden. Missing credentials hide it on every tab.
     */
    private void toggleFabVisibility(int selectedTabPos) {
        MyCreds creds = MyCreds.getInstance(this);
        if (creds != null) {
            if (selectedTabPos == ChatInfoTabAdapter.TAB_PARTICIPANTS && !creds.isRestrictedUser() || selectedTabPos == ChatInfoTabAdapter.TAB_MEDIA) {
                fabAdd.show();
            } else {
                fabAdd.hide();
            }
        } else {
            fabAdd.hide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_info, menu);
        setupToolbarSearch(this, menu, this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar's up arrow goes through onBackPressed, so fragment handling and the result
        // extra apply just as they do for the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @OnClick(R.id.fabAdd)
    public void onAddClick() {
        // In a group chat, the fragment at the current pager position decides the action: the
        // media tab requests an upload, and any other tab is cast to the participants fragment to
        // open its add dialog.
        if (mChat.type == Chat.GROUP) {
            if (mTabAdapter != null) {
                BaseFragment baseFragment = mTabAdapter.mFragmentMap.get(mViewPager.getCurrentItem());
                if (baseFragment != null && baseFragment.isAdded()) {
                    if (mViewPager.getCurrentItem() == ChatInfoTabAdapter.TAB_MEDIA) {//Media
                        ((MediaListFragment) baseFragment).requestNewUpload();
                    } else {//Members
                        ((ParticipantListFragment) baseFragment).showAddParticipantDialog();
                    }
                }
            }
        } else {
            // The cast relies on content_frame holding the MediaListFragment that init placed
            // there.
            MediaListFragment fragment = (MediaListFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            fragment.requestNewUpload();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Only tab fragments receive offset changes. The single-frame layout has no adapter, so
        // nothing is forwarded there.
        if (mTabAdapter != null) {
            Collection<BaseFragment> fragments = mTabAdapter.mFragmentMap.values();
            for (BaseFragment fragment : fragments) {
                fragment.onAppLayoutOffsetChanged(verticalOffset);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Any tab fragment that returns true consumes the press, and the activity stays open.
        if (mTabAdapter != null) {
            Collection<BaseFragment> fragments = mTabAdapter.mFragmentMap.values();
            for (BaseFragment f : fragments) {
                if (f.onBackPressed()) {
                    return;
                }
            }
        }
        // In a group chat the activity finishes itself. If the participants tab reports changes,
        // its mParticipantList goes back to the caller under "member_list" with RESULT_OK.
        // Non-group chats use the default back handling.
        if (mTabAdapter != null) {
            ParticipantListFragment fragment = (ParticipantListFragment) mTabAdapter.mFragmentMap.get(ChatInfoTabAdapter.TAB_PARTICIPANTS);
            if (fragment != null && fragment.isAdded() && fragment.isListChanged) {
                if (mTabAdapter != null) {
                    Intent data = new Intent();
                    data.putExtra("member_list", fragment.mParticipantList);
                    setResult(Activity.RESULT_OK, data);
                }
            }
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the add button in step with whichever tab the user moved to.
        toggleFabVisibility(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling. Filtering happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Null text becomes an empty query, and other text is trimmed and lower-cased, so " Photo
        // " becomes "photo".
        String searchedText = "";
        if (newText != null) {
            searchedText = newText.trim().toLowerCase(Locale.getDefault());
        }
        if (mTabAdapter != null) {
            Collection<BaseFragment> fragments = mTabAdapter.mFragmentMap.values();
            for (BaseFragment f : fragments) {
                if (f != null && f.isAdded()) {
                    f.onSearch(searchedText);
                }
            }
        }
        // The content_frame fragment is searched as well, so the query reaches whichever layout is
        // active.
        BaseFragment f = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f != null && f.isAdded()) {
            f.onSearch(searchedText);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to every added tab fragment in a group chat, and to the content_frame
        // fragment otherwise.
        if (mChat.type == Chat.GROUP) {
            if (mTabAdapter != null) {
                Collection<BaseFragment> fragments = mTabAdapter.mFragmentMap.values();
                for (BaseFragment fragment : fragments) {
                    if (fragment != null && fragment.isAdded()) {
                        Logger.log("onActivityResult : " + mChat.type);
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        } else {
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When tabs exist, only the media tab receives permission results. Otherwise the
        // content_frame fragment does.
        if (mTabAdapter != null) {
            BaseFragment fragment = mTabAdapter.mFragmentMap.get(ChatInfoTabAdapter.TAB_MEDIA);
            if (fragment != null)
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null)
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so offset callbacks reach the fragments only while
        // the activity is in the foreground.
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // not set when init() finished early without credentials
        if (mSystemMessageRef != null) {
            // Detaching stops further system messages from acting on this destroyed activity.
            mSystemMessageRef.removeEventListener(mSystemMessageListener);
        }
    }
}
