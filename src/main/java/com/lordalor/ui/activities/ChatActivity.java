/*
 * Shows one group or contact conversation and keeps it in step with the local database, the
 * message API, the bound ObserverService and Firebase. Opening the screen shows stored messages at
 * once, then asks the server for the newest page, stores it and reloads the list from the
 * database. Older pages come from the database once the chat is fully loaded, otherwise from the
 * server. A sent text is stored as a pending row keyed by its temp id until the server returns its
 * id; files go through ObserverService, and its new-message broadcast later replaces the pending
 * row. Group chats also get mention suggestions, a participant refresh and a Firebase
 * system-message listener; the service binding spans init to onDestroy, while the receiver, active
 * chat and draft follow onResume and onPause.
 */
package com.lordalor.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.interfaces.DraweeController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.firebase.FirebaseHelper;
import com.lordalor.interfaces.OnChatItemClickListener;
import com.lordalor.interfaces.OnItemSelectedListener;
import com.lordalor.models.Chat;
import com.lordalor.models.DeleteGroupResponse;
import com.lordalor.models.DeleteMessageResponse;
import com.lordalor.models.EditMessageResponse;
import com.lordalor.models.Message;
import com.lordalor.models.MessageListResponse;
import com.lordalor.models.MyCreds;
import com.lordalor.models.NewMessageResponse;
import com.lordalor.models.ParticipantListResponse;
import com.lordalor.models.SearchWatcher;
import com.lordalor.models.SystemMessage;
import com.lordalor.models.User;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.ClearUnreadJob;
import com.lordalor.network.UpdateMessagesThread;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyRequests;
import com.lordalor.s3.ObserverService;
import com.lordalor.s3.S3Helper;
import com.lordalor.ui.adapters.ChatAdapter;
import com.lordalor.ui.adapters.MentionSuggestionAdapter;
import com.lordalor.ui.dialogs.ConfirmationDialog;
import com.lordalor.ui.dialogs.EditMessageDialogBuilder;
import com.lordalor.ui.dialogs.UploadSourceOptionBuilder;
import com.lordalor.utils.Broadcasts;
import com.lordalor.utils.EndlessRecyclerOnScrollListener;
import com.lordalor.utils.JacksonRequest;
import com.lordalor.utils.MediaUtils;
import com.lordalor.utils.SPManager;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFEditText;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation screen of one group (chat type 1) or contact (chat type 2) chat
 */
public class ChatActivity extends BaseActivity implements ActionMode.Callback, ServiceConnection
{
    /**
     * One page, for both the database and the server. A server page shorter than this means there
     * are no older messages: with 24 of 25, storeMessages marks the chat fully loaded and paging
     * stops.
     */
    private static final int PAGE_SIZE = 25;
    // Request codes 1-3 belong to Utils.openGallery/openCamera/openFilePicker
    private static final int REQUEST_CHAT_INFO = 11;
    /**
     * Its result carries the group's new title, description and updated time, which are copied
     * into mChat and the toolbar.
     */
    private static final int REQUEST_EDIT_GROUP = 12;

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.rvMessages)
    RecyclerView rvMessages;
    @Bind(R.id.rvSuggestions)
    RecyclerView rvSuggestions;
    @Bind(R.id.rlSuggestions)
    RelativeLayout rlSuggestions;
    @Bind(R.id.progressBar)
    ProgressBar progressBar;
    @Bind(R.id.pbLoading)
    ProgressBar pbLoading;
    @Bind(R.id.ivAttachFromFiles)
    ImageView ivAttachFromFiles;
    @Bind(R.id.ivSend)
    ImageView ivSend;
    @Bind(R.id.etMessage)
    CFEditText etMessage;
    /**
     * The three input views that DISABLE_INPUT turns off together when this user can no longer
     * write to the chat.
     */
    @Bind({R.id.etMessage, R.id.ivAttachFromFiles, R.id.ivSend})
    List<View> inputUIList;

    /**
     * Both values come from the intent extras and default to 0 when they are missing.
     */
    private long mChatId;
    private int mChatType;
    private Chat mChat;
    /**
     * For a contact chat, the user id of the other side, sent with new, edited and deleted
     * messages. It is 0 for groups and when the contact is not stored.
     */
    private long mContactUserId;
    /**
     * Read from the database in init and flipped by the mute menu items; onPrepareOptionsMenu
     * shows whichever of mute or unmute applies.
     */
    private boolean mIsMuted;
    private ChatAdapter mAdapter;
    private EndlessRecyclerOnScrollListener mEndlessScrollListener;
    // Older pages are asked for once the server's first page is in
    private boolean mCanLoadMore = false;
    /**
     * Non-null while at least one message is selected; onSelectionChanged starts and ends it.
     */
    private ActionMode mActionMode;

    private ArrayList<User> mSuggestionList = new ArrayList<>();
    private MentionSuggestionAdapter mSuggestionAdapter;
    private String mInputText;
    private int mSearchStart;
    private int mSearchEnd;

    private Firebase mSystemMessageRef;
    /**
     * Only system messages with a timestamp above this baseline are acted on. FirebaseHelper
     * reports the baseline through its timestamp callback.
     */
    private long mInitialSystemTimestamp;

    /**
     * Null until onServiceConnected and again after a disconnect. While it is null, uploadFile and
     * downloadFile do nothing.
     */
    private ObserverService mObserverService;
    /**
     * This screen's copy of the service's running downloads for this chat (message id -> transfer
     * id). The same map object is handed to the adapter, so it is refilled in place rather than
     * replaced.
     */
    private HashMap<Long, Integer> mDownloadMap = new HashMap<>();
    /**
     * Temp ids of the files this screen is uploading. When the service broadcasts the sent file
     * with the same temp id, its pending row is updated instead of a second row being added.
     */
    private HashSet<Long> mPendingUploads = new HashSet<>();
    // The uploads' observers this screen listens to, released when it is destroyed
    private ArrayList<TransferObserver> mUploadObservers = new ArrayList<>();
    /**
     * The message whose download waits for the storage permission; it is retried in
     * onRequestPermissionsResult.
     */
    private Message mPendingDownload;
    /**
     * Which action to resume once storage permission is granted: 1 retries mPendingDownload, 4
     * reopens the attachment picker, -1 means nothing.
     */
    private int mPendingRequest = -1;
    /**
     * Target file handed to the camera app, read back when request code 2 returns.
     */
    private File mCameraRawImageFile;
    // An image shared into the app, sent once the service is bound
    private Uri mSharedImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Everything runs here, once per activity instance, after the layout exists.
        init();
    }

    private void init()
    {
        // Must run before any bound view is used below.
        ButterKnife.bind(this);

        mChatId = getIntent().getLongExtra("chat_id", 0);
        mChatType = getIntent().getIntExtra("chat_type", 0);

        // A single database session reads the chat row, title, mute flag, participants or contact,
        // and the draft.
        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        // An unknown chat yields null, so a bare Chat with only its id and type is used; the rest
        // of the screen can then rely on mChat being non-null.
        mChat = sqlManager.getChatWLM(mChatId, mChatType, false);
        if (mChat == null)
        {
            mChat = new Chat();
            mChat.id = mChatId;
            mChat.type = mChatType;
        }
        // The title is read on its own and overrides whatever the chat row carried.
        mChat.title = sqlManager.getChatTitle(mChatId, mChatType);
        mIsMuted = sqlManager.isChatMute(mChatId, mChatType);
        boolean isInputAllowed = true;
        if (mChatType == Chat.GROUP)
        {
            // Sets the participant list and this user's group role, which decides the admin menu
            // items.
            setParticipants(sqlManager.getGroupParticipants(mChatId));
        }

        else
        {
            // For a contact chat, mChatId is a contact id; the contact's user id is needed for the
            // API calls.
            User contact = sqlManager.getUserFromContactId(mChatId);
            mContactUserId = contact != null ? contact.id : 0;
            mChat.userId = mContactUserId;
            // A colleague no longer valid in the team can not be written to
            isInputAllowed = sqlManager.isActiveContact(mChatId);
        }
        // The draft saved by onPause on an earlier visit, or null when there is none.
        String draft = sqlManager.getDraftedMessage(mChatId, mChatType);
        sqlManager.closeDatabase();

        // Shows the up arrow; android.R.id.home is handled in onOptionsItemSelected as back.
        configureToolbar(toolbar, mChat.title, true);
        // The path may be null or point to a deleted file; BaseActivity then keeps the default
        // background.
        setWindowBackground(this, getWindow(), SPManager.getInstance(this).getChatBackgroundImagePath());

        // The adapter must exist before loadLocalMessages and the service callback use it, and the
        // watcher needs etMessage, so both setups come first.
        initMessageList();
        initSuggestions();

        // Text shared into the app goes into the input, instead of the draft
        String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // Precedence is shared text, then draft, then empty input. This runs before the group-only
        // mention watcher could react, because initSuggestions adds that watcher first.
        etMessage.setText(sharedText != null ? sharedText : (draft != null ? draft : ""));
        // Only image shares are kept. The upload waits for onServiceConnected, because uploadFile
        // needs the service.
        String sharedType = getIntent().getType();
        if (sharedType != null && sharedType.startsWith("image/"))
        {
            mSharedImageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        }
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then syncs the
        // download map and sends any shared image.
        bindService(new Intent(this, ObserverService.class), this, Context.BIND_AUTO_CREATE);

        if (!isInputAllowed)
        {
            // Applied after the text is set, so a draft still shows in the disabled input.
            ButterKnife.apply(inputUIList, DISABLE_INPUT);
        }

        // Stored messages appear immediately; requestMessages then replaces them with the merged
        // list once the server answers.
        loadLocalMessages();
        requestMessages();

        // Only group chats have participants to refresh and system messages to follow.
        if (mChatType == Chat.GROUP)
        {
            requestParticipants();
            attachSystemMessageListener();
        }
    }

    private void initMessageList()
    {
        rvMessages.setHasFixedSize(false);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // With a reverse layout, adapter position 0 sits at the bottom, so the adapter's first
        // item is the newest message and scrolling up reaches older ones.
        lm.setReverseLayout(true);
        rvMessages.setLayoutManager(lm);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        // Without this, rows updated in place (upload progress, pushed or failed state) would
        // cross-fade on every change.
        defaultItemAnimator.setSupportsChangeAnimations(false);
        rvMessages.setItemAnimator(defaultItemAnimator);
        mEndlessScrollListener = new EndlessRecyclerOnScrollListener(lm)
        {
            @Override
            public void onLoadMore()
            {
                // mCanLoadMore is false until the first server page is in and while an older page
                // is on its way, so each scroll to the end triggers at most one request.
                if (mCanLoadMore && !mAdapter.isLoading)
                {
                    loadOlderMessages();
                }
            }
        };
        rvMessages.addOnScrollListener(mEndlessScrollListener);

        rvMessages.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).visibilityProvider(
                new FlexibleDividerDecoration.VisibilityProvider()
                {
                    @Override
                    public boolean shouldHideDivider(int i, RecyclerView recyclerView)
                    {
                        return true;
                    }
                })
                .sizeProvider(new FlexibleDividerDecoration.SizeProvider()
                {
                    @Override
                    public int dividerSize(int position, RecyclerView parent)
                    {
                        // The divider size for each row is left to the adapter.
                        return mAdapter.getDividerSize(position);
                    }
                })
                .build());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The adapter's minimum thumbnail width is 60% of the screen width; for example, a 1080 px
        // wide display gives (int) 648.0 = 648.
        int minThumbWidth = (int) (size.x * 0.6);

        mAdapter = new ChatAdapter(this, mChatId, mChatType, true, minThumbWidth)
        {
            @Override
            public void onViewUserProfile(long userId)
            {
                redirectToUserProfile(userId);
            }

            @Override
            public void onEditMessage(Message selectedMessage)
            {
                showEditMessageDialog(selectedMessage);
            }

            @Override
            public void onDeleteMessage(Message selectedMessage)
            {
                ArrayList<Message> messages = new ArrayList<>();
                messages.add(selectedMessage);
                confirmDeleteMessages(messages);
            }

            @Override
            public void onResendMessage(Message m)
            {
                // The failed row is deleted, then the same plain text is sent as a new message
                // with a new temp id, so it moves to the bottom of the list.
                discardMessage(m);
                sendText(m.simpleMessage);
            }

            @Override
            public void onDiscardMessage(Message m)
            {
                discardMessage(m);
            }

            @Override
            public void onSelectionChanged()
            {
                // The selection map's size is the count shown as the action mode title.
                int size = mAdapter.mSelectionQueMap.size();
                if (size > 0)
                {
                    if (mActionMode == null)
                    {
                        // Starting the mode calls onCreateActionMode and onPrepareActionMode,
                        // which pick the visible actions.
                        mActionMode = startSupportActionMode(ChatActivity.this);
                    }

                    else
                    {
                        // Re-runs onPrepareActionMode, because copy, edit and delete depend on
                        // what is selected now.
                        mActionMode.invalidate();
                    }
                    mActionMode.setTitle(String.valueOf(size));
                }

                else if (mActionMode != null)
                {
                    // Finishing the mode also calls onDestroyActionMode, which clears the
                    // selection and sets mActionMode to null.
                    mActionMode.finish();
                    mActionMode = null;
                }
            }
        };
        mAdapter.setOnChatItemClickListener(mOnChatItemClickListener);
        mAdapter.setDownloadMap(mDownloadMap);
        rvMessages.setAdapter(mAdapter);
    }

    private void initSuggestions()
    {
        rvSuggestions.setLayoutManager(new LinearLayoutManager(this));
        mSuggestionAdapter = new MentionSuggestionAdapter(this, mSuggestionList);
        mSuggestionAdapter.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(Object object)
            {
                // The suggestion adapter only holds Users from mSuggestionList, so the cast holds.
                User user = (User) object;
                // Detached while the text is replaced, so that setText does not fire onSearch or
                // onNothingToSearch on the new text.
                etMessage.removeTextChangedListener(mSearchWatcher);
                // Keeps the text up to and including the '@', then the user name and a space, then
                // the text after the typed word. Example: with "hi @jo" and the '@' at 3, ending
                // at 6, picking "john" gives "hi @" + "john" + " " + "" = "hi @john ".
                String formattedInput = mInputText.substring(0, mSearchStart + 1)
                        + user.userName
                        + " "
                        + mInputText.substring(mSearchEnd, mInputText.length());
                etMessage.setText(formattedInput);
                // Places the cursor after the inserted space: 3 + 1 + 4 + 1 = 9 in the example,
                // the end of "hi @john ".
                etMessage.setSelection(mSearchStart + 1 + user.userName.length() + 1);
                hideSuggestions();
                etMessage.addTextChangedListener(mSearchWatcher);
            }
        });
        rvSuggestions.setAdapter(mSuggestionAdapter);

        // Mentions are only offered in group chats; contact chats never get the watcher.
        if (mChatType == Chat.GROUP)
        {
            etMessage.addTextChangedListener(mSearchWatcher);
        }
    }

    private SearchWatcher mSearchWatcher = new SearchWatcher()
    {
        @Override
        public void onSearch(String keyword, int start, int end, String fullText)
        {
            // Stored for onItemSelected, which splices the chosen name into this exact text.
            mInputText = fullText;
            mSearchStart = start;
            mSearchEnd = end;

            // Drops the '@' and lowercases the rest. A bare "@" gives an empty search, and
            // startsWith("") matches every other participant with any non-null name.
            String search = keyword.substring(1).toLowerCase();
            long myUserId = MyCreds.getInstance(ChatActivity.this).mUserId;
            mSuggestionList.clear();
            for (User user : mChat.participantList)
            {
                // Case-insensitive prefix match on first, last or user name; this user is never
                // suggested.
                if (user.id != myUserId && ((user.firstName != null && user.firstName.toLowerCase().startsWith(search))
                        || (user.lastName != null && user.lastName.toLowerCase().startsWith(search))
                        || (user.userName != null && user.userName.toLowerCase().startsWith(search))))
                {
                    mSuggestionList.add(user);
                }
            }
            mSuggestionAdapter.notifyDataSetChanged();
            // The panel hides itself when nothing matches rather than showing an empty list.
            rlSuggestions.setVisibility(mSuggestionList.size() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onNothingToSearch()
        {
            hideSuggestions();
        }
    };

    private void hideSuggestions()
    {
        mSuggestionList.clear();
        mSuggestionAdapter.notifyDataSetChanged();
        rlSuggestions.setVisibility(View.GONE);
    }

    private void setParticipants(ArrayList<User> participants)
    {
        // Cleared and refilled in place, because the suggestion search reads this same list.
        mChat.participantList.clear();
        mChat.participantList.addAll(participants);
        long myUserId = MyCreds.getInstance(this).mUserId;
        for (User user : participants)
        {
            if (user.id == myUserId)
            {
                // If this user is not in the list, groupRole keeps its previous value.
                mChat.groupRole = user.groupRole;
            }
        }
        // onPrepareOptionsMenu runs again, so the edit and delete group items follow the new role.
        invalidateOptionsMenu();
    }

    // ------------------------------------ reading ------------------------------------

    /**
     * Shows the stored messages of this chat, newest first, and the ones still being sent
     */
    private void loadLocalMessages()
    {
        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        // Shows up to PAGE_SIZE stored messages.
        ArrayList<Message> messages = sqlManager.getMessagesForChat(mChatId, mChatType, PAGE_SIZE);
        // Unsent and failed rows are fetched separately and added as new messages after the page.
        ArrayList<Message> pendingMessages = sqlManager.getPendingMessagesForChat(mChatId, mChatType);
        sqlManager.closeDatabase();

        // The page goes in first, then pending rows are appended as new messages, so they appear
        // at the newest end.
        mAdapter.appendNewPage(messages);
        for (Message m : pendingMessages)
        {
            mAdapter.appendNewMessage(m);
        }
    }

    /**
     * Asks the server for the newest page. The same call in loadOlderMessages puts the oldest
     * shown message id where 0 stands here.
     */
    private void requestMessages()
    {
        MyCreds creds = MyCreds.getInstance(this);
        String request;
        if (mChatType == Chat.GROUP)
        {
            request = ApiRequests.groupMessageListRequest(creds.mOrgName, creds.mTokenId, creds.mUserId,
                    mChatId, creds.mOrgRole, "", 0, PAGE_SIZE);
        }

        else
        {
            request = ApiRequests.contactMessageListRequest(creds.mOrgName, creds.mTokenId, creds.mUserId,
                    mChatId, creds.mOrgRole, "", 0, PAGE_SIZE);
        }
        // The spinner is hidden again by both the success and the error listener.
        pbLoading.setVisibility(View.VISIBLE);
        VolleyRequests.getInstance(this).requestChatMessageList(request, mChatType, false,
                mMessageListListener, mMessageListErrorListener);
    }

    private Response.Listener<MessageListResponse> mMessageListListener = new Response.Listener<MessageListResponse>()
    {
        @Override
        public void onResponse(MessageListResponse response)
        {
            pbLoading.setVisibility(View.GONE);
            // A failed or empty response leaves the locally loaded list as it was, and
            // mCanLoadMore stays false.
            if (response != null && response.isSuccess() && response.messageList != null)
            {
                // Stored before UpdateMessagesThread runs, so the reload in onUpdateComplete
                // includes the new rows.
                storeMessages(response.messageList);
                // Captured now because the thread's callback runs later: 25 messages allows
                // paging, 24 does not.
                final boolean hasMore = response.messageList.size() >= PAGE_SIZE;
                // Edits and deletions of stored messages, then the merged list is shown again
                new UpdateMessagesThread(ChatActivity.this, mChatId, mChatType, response.messageList)
                {
                    @Override
                    public void onUpdateComplete()
                    {
                        // The adapter is rebuilt from the database, and the scroll listener is
                        // reset, so paging starts again from the new newest page.
                        mAdapter.clearData();
                        mEndlessScrollListener.reset();
                        loadLocalMessages();
                        // Set last, so that no older page is requested before the reloaded list is
                        // in place.
                        mCanLoadMore = hasMore;
                    }
                }.start();
            }
        }
    };

    private Response.ErrorListener mMessageListErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Only the spinner is cleared; the stored messages stay on screen.
            pbLoading.setVisibility(View.GONE);
        }
    };

    /**
     * Stores a page of the server's messages (newest first) as sent and read
     */
    private void storeMessages(ArrayList<Message> messages)
    {
        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        for (Message m : messages)
        {
            // Server messages are stored as pushed and read, and tagged with this chat, since the
            // page may not carry the chat fields.
            m.isPushed = 1;
            m.isRead = 1;
            m.chatId = mChatId;
            m.chatType = mChatType;
            sqlManager.insertNewMessage(m, mChatId, mChatType);
        }
        if (messages.size() > 0)
        {
            // Pages come newest first, so index 0 holds the chat's latest timestamp.
            sqlManager.updateLastMessageTimestamp(messages.get(0).created, mChatId, mChatType);
        }
        // Flags the chat as synced.
        sqlManager.setChatSynced(1, mChatId, mChatType);
        // Also applies to older pages, so the chat is marked fully loaded once the server returns
        // a short page at any depth.
        if (messages.size() < PAGE_SIZE)
        {
            // The server has no older messages
            sqlManager.markChatAsFullyLoaded(mChatId, mChatType);
        }
        sqlManager.closeDatabase();
    }

    private void loadOlderMessages()
    {
        // Paging runs below the oldest message on screen, both in the database and on the server.
        long oldestMessageId = mAdapter.getOldestMessageId();

        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        // Once the server has no older messages, the database is complete and answers without a
        // network call.
        boolean isFullyLoaded = sqlManager.isChatFullyLoaded(mChatId, mChatType);
        ArrayList<Message> messages = isFullyLoaded
                ? sqlManager.getMessagesForChat(mChatId, mChatType, oldestMessageId, PAGE_SIZE) : null;
        sqlManager.closeDatabase();

        if (isFullyLoaded)
        {
            mAdapter.appendNewPage(messages);
            // A short local page means the stored history is exhausted, so paging stops.
            mCanLoadMore = messages.size() >= PAGE_SIZE;
        }

        else
        {
            MyCreds creds = MyCreds.getInstance(this);
            String request;
            if (mChatType == Chat.GROUP)
            {
                request = ApiRequests.groupMessageListRequest(creds.mOrgName, creds.mTokenId, creds.mUserId,
                        mChatId, creds.mOrgRole, "", oldestMessageId, PAGE_SIZE);
            }

            else
            {
                request = ApiRequests.contactMessageListRequest(creds.mOrgName, creds.mTokenId, creds.mUserId,
                        mChatId, creds.mOrgRole, "", oldestMessageId, PAGE_SIZE);
            }
            // Blocks further scroll-triggered requests until this one answers; both listeners set
            // the flag again.
            mCanLoadMore = false;
            // Shows the adapter's loading row while the request runs.
            mAdapter.toggleLoadMore(true);
            VolleyRequests.getInstance(this).requestPreviousChatMessageList(request, mChatType,
                    mOlderMessagesListener, mOlderMessagesErrorListener);
        }
    }

    private Response.Listener<MessageListResponse> mOlderMessagesListener = new Response.Listener<MessageListResponse>()
    {
        @Override
        public void onResponse(MessageListResponse response)
        {
            mAdapter.toggleLoadMore(false);
            if (response != null && response.isSuccess() && response.messageList != null)
            {
                // Stored first, so later reloads from the database also hold these messages.
                storeMessages(response.messageList);
                ArrayList<Message> newMessages = new ArrayList<>();
                for (Message m : response.messageList)
                {
                    // Messages already on screen are skipped, so an overlap between the shown rows
                    // and the server page does not duplicate them.
                    if (!mAdapter.hasMessageWithId(m.id))
                    {
                        newMessages.add(m);
                    }
                }
                mAdapter.appendNewPage(newMessages);
                // The same rule as the first page: fewer than PAGE_SIZE means the oldest message
                // has been reached.
                mCanLoadMore = response.messageList.size() >= PAGE_SIZE;
            }

            else
            {
                // An unsuccessful answer allows paging again, so the next scroll to the end
                // retries.
                mCanLoadMore = true;
            }
        }
    };

    private Response.ErrorListener mOlderMessagesErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            mAdapter.toggleLoadMore(false);
            // Network errors also allow a retry on the next scroll.
            mCanLoadMore = true;
        }
    };

    private void requestParticipants()
    {
        MyCreds creds = MyCreds.getInstance(this);
        String request = ApiRequests.participantListRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, mChatId);
        VolleyRequests.getInstance(this).requestGroupParticipantList(request,
                new Response.Listener<ParticipantListResponse>()
                {
                    @Override
                    public void onResponse(ParticipantListResponse response)
                    {
                        if (response != null && response.isSuccess() && response.participantList != null)
                        {
                            SqlManager sqlManager = SqlManager.getInstance(ChatActivity.this);
                            sqlManager.openDatabase();
                            // The stored participant list is replaced, not merged, so users who
                            // left are dropped.
                            sqlManager.removeAllParticipants(mChatId);
                            for (User user : response.participantList)
                            {
                                sqlManager.insertParticipant(mChatId, user.id, user.isGroupAdmin());
                            }
                            // The list is read back from the database before it is shown, and the
                            // database is closed only after that read.
                            setParticipants(sqlManager.getGroupParticipants(mChatId));
                            sqlManager.closeDatabase();
                        }
                    }
                }, null);
    }

    private void markAsRead()
    {
        // Clears the chat's unread state and its notifications; this runs on every resume and for
        // each new message received while the chat is on screen.
        ClearUnreadJob clearUnreadJob = new ClearUnreadJob(this, mChatId, mChatType);
        clearUnreadJob.execute();
        clearUnreadJob.clearNotifications();
    }

    private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only messages of this chat are handled; broadcasts for other chats are ignored.
            Message m = intent.getParcelableExtra(Broadcasts.EXTRA_MESSAGE);
            if (m != null && m.chatId == mChatId && m.chatType == mChatType)
            {
                // A file sent from this screen already has a pending row, so it is updated by temp
                // id. Any other message is added as a new row.
                if (mPendingUploads.remove(m.tempId))
                {
                    mAdapter.updatePushedMessage(m);
                }

                else
                {
                    mAdapter.appendNewMessage(m);
                }
                // The message arrived while the chat was open, so it is marked read at once.
                markAsRead();
            }
        }
    };

    // ------------------------------------ sending ------------------------------------

    @OnClick(R.id.ivAttachFromFiles)
    public void onAttachmentClick(View view)
    {
        if (!Utils.hasReadWritePermission(this))
        {
            // Remembers that the attachment picker should reopen once the permission is granted;
            // the result arrives with request code 1.
            mPendingRequest = 4;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        else
        {
            mPendingRequest = -1;
            new UploadSourceOptionBuilder(this)
            {
                @Override
                public void onOptionSelected(int source)
                {
                    switch (source)
                    {
                        case UploadSourceOptionBuilder.GALLERY:
                            Utils.openGallery(ChatActivity.this);
                            break;

                        case UploadSourceOptionBuilder.CAMERA:
                            // Camera shots are kept in the local "sent" folder, which
                            // getLocalFolderPath creates when missing.
                            File folder = new File(S3Helper.getLocalFolderPath(true));
                            if (!folder.exists())
                            {
                                folder.mkdir();
                            }
                            // The time in the name keeps each shot's file distinct;
                            // onActivityResult reads it back for request code 2.
                            mCameraRawImageFile = new File(folder, "WH_CAM_" + System.currentTimeMillis() + ".jpg");
                            Utils.openCamera(ChatActivity.this, mCameraRawImageFile);
                            break;

                        case UploadSourceOptionBuilder.FILE_EXPLORER:
                            Utils.openFilePicker(ChatActivity.this);
                            break;
                    }
                }
            }.display();
        }
    }

    /**
     * Keeps a copy of a picked image and sends it
     */
    private void uploadImage(Uri uri)
    {
        // The picked image is saved to a local file first, and that file is what gets uploaded and
        // recorded.
        MediaUtils.saveImage(this, uri, new MediaUtils.SaveMediaListener()
        {
            @Override
            public void onSaved(File file)
            {
                uploadFile(file);
            }

            @Override
            public void onFailed()
            {
                Toast.makeText(ChatActivity.this, getString(R.string.error_unable_to_fetch_media),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadFile(File file)
    {
        // Without the bound service the file is silently not sent; nothing is shown or stored.
        if (mObserverService != null)
        {
            MyCreds creds = MyCreds.getInstance(this);
            // A pending file row: its temp id (the current time) links this row, the upload, and
            // the service's later broadcast of the sent message.
            Message message = new Message.Builder()
                    .setTempId(System.currentTimeMillis())
                    .setMessage(file.getName())
                    .setSimpleMessage(file.getName())
                    .setIsFile(true)
                    .setFileSize(file.length())
                    .setFileLocalPath(file.getPath())
                    .setChatId(mChatId)
                    .setChatType(mChatType)
                    .setChatTitle(mChat.title)
                    .setSenderUserId(creds.mUserId)
                    .setSenderUserName(creds.mUserName)
                    .setIsPushed(0)
                    .setIsRead(1)
                    .build();
            // Passing the temp id makes the service's sent file message carry it, which the
            // new-message receiver matches against mPendingUploads.
            int uploadId = mObserverService.addUploadToQueue(file, mChatId, mChatType, mContactUserId, mChat.title,
                    message.tempId);
            // 0 means the upload could not start (no credentials or no file), and then no row is
            // shown.
            if (uploadId > 0)
            {
                // shown with the upload's progress until the service tells it is sent
                mPendingUploads.add(message.tempId);
                mAdapter.appendNewMessage(message);
                // The adapter follows the transfer by its id to draw the upload progress on the
                // pending row.
                mAdapter.addNewDownloadObserver(message, uploadId);
                final long tempId = message.tempId;
                // A separate observer of the same transfer, used only by this screen, so that its
                // listener can be cleaned up in onDestroy.
                TransferObserver uploadObserver = S3Helper.getInstance().getTransferUtility(this).getTransferById(uploadId);
                // Kept so that onDestroy can detach the listener, which refers to this activity.
                mUploadObservers.add(uploadObserver);
                uploadObserver.setTransferListener(new TransferListener()
                        {
                            @Override
                            public void onStateChanged(int id, TransferState state)
                            {
                                // a failed upload is no file to download: the service asks the user to send it again
                                if (state == TransferState.FAILED && mPendingUploads.remove(tempId))
                                {
                                    mAdapter.discardFailedMessage(tempId);
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
                            {
                            }

                            @Override
                            public void onError(int id, Exception ex)
                            {
                            }
                        });
            }
        }
    }

    // ------------------------------------ files ------------------------------------

    private OnChatItemClickListener mOnChatItemClickListener = new OnChatItemClickListener()
    {
        @Override
        public void onFileClick(Message message)
        {
            // A file already on this device opens directly; otherwise its download starts.
            if (message != null)
            {
                if (!openIfDownloaded(message))
                {
                    downloadFile(message);
                }
            }
        }

        @Override
        public void onTextMessageClick(Message message)
        {
        }

        @Override
        public void onImageThumbClick(Message message, DraweeController controller)
        {
            if (message != null && !openIfDownloaded(message))
            {
                // A message with no entry in the download map counts as transfer id 0, so it goes
                // straight to downloadFile.
                int downloadId = mDownloadMap.containsKey(message.id) ? mDownloadMap.get(message.id) : 0;
                if (downloadId > 0)
                {
                    TransferObserver observer =
                            S3Helper.getInstance().getTransferUtility(ChatActivity.this).getTransferById(downloadId);
                    TransferState state = observer != null ? observer.getState() : null;
                    // A transfer that exists and is neither canceled nor failed counts as running;
                    // a tap may then cancel it instead of starting another.
                    if (observer != null && state != TransferState.CANCELED && state != TransferState.FAILED)
                    {
                        // Utils decides from the message's download state whether this transfer
                        // may be canceled.
                        if (Utils.isTransferEligibleForCancel(message.downloadState))
                        {
                            S3Helper.getInstance().getTransferUtility(ChatActivity.this).cancel(downloadId);
                        }
                    }

                    else
                    {
                        // A canceled, failed or unknown transfer is handed to downloadFile, which
                        // still skips messages whose id is in the download map.
                        downloadFile(message);
                    }
                }

                else
                {
                    downloadFile(message);
                }
            }
        }
    };

    /**
     * Opens the file of a message if it is already on this device
     *
     * @return whether it was on this device
     */
    private boolean openIfDownloaded(Message message)
    {
        // A missing local path and a file that no longer exists both count as not downloaded.
        File file = message.fileLocalPath != null ? new File(message.fileLocalPath) : null;
        if (file == null || !file.exists())
        {
            return false;
        }
        // Returns an error code when the file is missing or no app can open it; the snackbar
        // explains which.
        int response = Utils.openFile(this, file);
        if (response == Utils.ERROR_FILE_NOT_FOUND || response == Utils.ERROR_NO_SUPPORTED_APP)
        {
            Snackbar.make(rvMessages, response == Utils.ERROR_FILE_NOT_FOUND ? getString(R.string.error_no_file)
                    : getString(R.string.error_no_app_found), Snackbar.LENGTH_LONG).show();
        }
        // True even when opening failed, so that a file already on this device is not downloaded
        // again.
        return true;
    }

    private void downloadFile(Message message)
    {
        // Without storage permission the download cannot be written; the message is remembered and
        // retried from onRequestPermissionsResult.
        if (Utils.hasReadWritePermission(this))
        {
            mPendingRequest = -1;
            mPendingDownload = null;
            // A message already in the download map is skipped, so repeated taps do not start a
            // second transfer.
            if (mObserverService != null && !mDownloadMap.containsKey(message.id))
            {
                // The service may return 0 when it cannot start; that id still goes to the
                // adapter.
                int downloadId = mObserverService.addDownloadToQueue(message, mChatId, mChatType);
                mAdapter.addNewDownloadObserver(message, downloadId);
            }
        }

        else
        {
            // The download is resumed as pending request 1 once the permission is granted.
            mPendingRequest = 1;
            mPendingDownload = message;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    private void updateObserverMap()
    {
        if (mObserverService != null)
        {
            HashMap<Long, Integer> dMap = mObserverService.getDownloadMapForChat(mChatId, mChatType);
            // Cleared and refilled, not replaced, because the adapter holds this same map object.
            // A chat with no running downloads leaves it empty.
            mDownloadMap.clear();
            if (dMap != null)
            {
                mDownloadMap.putAll(dMap);
            }
            // Given to the adapter again so it redraws with the refreshed entries.
            mAdapter.setDownloadMap(mDownloadMap);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The binder is local to this process, so the service instance is used directly.
        mObserverService = ((ObserverService.ObserverBinder) service).getService();
        // Downloads started on an earlier visit to this chat show their progress again.
        updateObserverMap();
        if (mSharedImageUri != null)
        {
            uploadImage(mSharedImageUri);
            // Cleared so that a later reconnect does not send the shared image a second time.
            mSharedImageUri = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Until a reconnect, file sends and downloads are skipped.
        mObserverService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both the download and the attachment paths ask with request code 1; mPendingRequest
        // tells them apart.
        if (requestCode == 1)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The retry runs with the permission now held, so downloadFile goes straight to
                // the service.
                if (mPendingRequest == 1)
                {
                    downloadFile(mPendingDownload);
                }

                else if (mPendingRequest == 4)
                {
                    // Reopens the picker; the permission check now passes and mPendingRequest is
                    // reset to -1.
                    onAttachmentClick(ivAttachFromFiles);
                }
            }

            else
            {
                mPendingDownload = null;
                mPendingRequest = -1;
                // A refusal or an empty result (as when the dialog is cancelled) drops whatever
                // was waiting.
                Toast.makeText(this, getString(R.string.error_storage_permission_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

    @OnClick(R.id.ivSend)
    public void onSendClick()
    {
        // Trimmed text is sent; input that is empty or only spaces does nothing.
        String text = etMessage.getText() != null ? etMessage.getText().toString().trim() : "";
        if (!TextUtils.isEmpty(text))
        {
            // Cleared before sending, so onPause does not save the sent text as a draft.
            etMessage.setText("");
            sendText(text);
        }
    }

    /**
     * Stores the text as a pending message, shows it and sends it on the message queue
     */
    private void sendText(String text)
    {
        MyCreds creds = MyCreds.getInstance(this);
        // Each text gets its own temp id (the current time), which identifies its pending row
        // until the server's id replaces it.
        Message message = new Message.Builder()
                .setTempId(System.currentTimeMillis())
                .setMessage(text)
                .setSimpleMessage(text)
                .setChatId(mChatId)
                .setChatType(mChatType)
                .setChatTitle(mChat.title)
                .setSenderUserId(creds.mUserId)
                .setSenderUserName(creds.mUserName)
                .setIsPushed(0)
                .setIsRead(1)
                .build();
        // Turns mentions and links in the text into markup and collects the mentioned user ids
        // into message.mentionIdList.
        Utils.processMessageForLinks(message, mChat.participantList);

        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        // Stored as pending before the request, so the row survives if the screen closes before
        // the answer; the draft is removed in the same session.
        sqlManager.insertSentMessage(message);
        sqlManager.deleteDraft(mChatId, mChatType);
        sqlManager.closeDatabase();
        mAdapter.appendNewMessage(message);

        // Mention ids are sent only for group chats; for contacts the argument is null.
        String request = ApiRequests.sendMessageRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, mContactUserId,
                message.message, mChatType, mChatId, mChat.title, message.tempId, false, 0,
                mChatType == Chat.GROUP ? message.mentionIdList : null);
        VolleyRequests.getInstance(this).requestNewMessage(request, mChatType,
                new NewMessageListener(message), new NewMessageErrorListener(message));
    }

    private class NewMessageListener implements Response.Listener<NewMessageResponse>
    {
        private Message mMessage;

        NewMessageListener(Message message)
        {
            // Each listener keeps its own message, so answers that arrive out of order still
            // update the right row.
            mMessage = message;
        }

        @Override
        public void onResponse(NewMessageResponse response)
        {
            if (response != null && response.isSuccess())
            {
                SqlManager sqlManager = SqlManager.getInstance(ChatActivity.this);
                sqlManager.openDatabase();
                // The stored pending row, found by temp id, takes the server's id and creation
                // time.
                sqlManager.updatePendingMessageAsSent(mMessage.tempId, response.messageId, response.created, mChatId, mChatType);
                sqlManager.updateLastMessageTimestamp(response.created, mChatId, mChatType);
                sqlManager.closeDatabase();

                mMessage.id = response.messageId;
                mMessage.created = response.created;
                mMessage.updated = response.created;
                mMessage.isPushed = 1;
                // The on-screen row is updated to match the database: server id, time, and pushed
                // state.
                mAdapter.updatePushedMessage(mMessage);
            }

            else
            {
                // An unsuccessful answer is treated the same as a network error.
                onSendFailed(mMessage);
            }
        }
    }

    private class NewMessageErrorListener implements Response.ErrorListener
    {
        private Message mMessage;

        NewMessageErrorListener(Message message)
        {
            mMessage = message;
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            onSendFailed(mMessage);
        }
    }

    private void onSendFailed(Message message)
    {
        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        // Marked failed in both the database and the list; the adapter's resend and discard
        // callbacks act on such rows.
        sqlManager.updatePendingMessageAsFailed(message.tempId, mChatId, mChatType);
        sqlManager.closeDatabase();
        mAdapter.updateMessageAsFailed(message.tempId);
    }

    private void discardMessage(Message m)
    {
        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        // Removes the failed row, matched by its temp id, from the database and from the list.
        sqlManager.deleteFailedMessage(m.tempId, mChatId, mChatType);
        sqlManager.closeDatabase();
        mAdapter.discardFailedMessage(m.tempId);
    }

    // ------------------------------------ editing and deleting ------------------------------------

    private void showEditMessageDialog(Message message)
    {
        // The participant list is passed on, so the dialog can work with mentions.
        new EditMessageDialogBuilder(this, message, mChat.participantList)
        {
            @Override
            public void onMessageEdited(Message m, String editedMessage)
            {
                editMessage(m, editedMessage);
            }
        }.display();
    }

    private void editMessage(final Message message, final String text)
    {
        MyCreds creds = MyCreds.getInstance(this);
        ArrayList<Long> mentionIdList = new ArrayList<>();
        // Builds the markup from the new text and fills mentionIdList. The markup and the plain
        // text are both kept: one is shown, the other used for copying and editing.
        final String html = Utils.processMessageForLinks(text, mChat.participantList, mentionIdList);
        String request = ApiRequests.editMessageRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, message.id, html,
                mChatType, mChatId, mContactUserId, mChatType == Chat.GROUP ? mentionIdList : null);
        // Mention ids are sent only for group chats, as when sending.
        VolleyRequests.getInstance(this).requestEditMessage(request, mChatType,
                new Response.Listener<EditMessageResponse>()
                {
                    @Override
                    public void onResponse(EditMessageResponse response)
                    {
                        if (response != null && response.isSuccess())
                        {
                            SqlManager sqlManager = SqlManager.getInstance(ChatActivity.this);
                            sqlManager.openDatabase();
                            sqlManager.updateEditedMessage(mChatId, mChatType, message.id, response.updated, html, text);
                            sqlManager.closeDatabase();
                            // The shown Message object is changed in place, so a full refresh is
                            // enough to show the edit.
                            message.message = html;
                            message.simpleMessage = text;
                            message.updated = response.updated;
                            mAdapter.notifyDataSetChanged();
                        }

                        else
                        {
                            // A null response falls back to the general error text.
                            Toast.makeText(ChatActivity.this, response != null ? response.apiMessage
                                    : getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, mErrorListener);
    }

    private void confirmDeleteMessages(final ArrayList<Message> messages)
    {
        new ConfirmationDialog(this, getString(R.string.title_alert), getString(R.string.label_confirm_delete_message),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteMessages(messages);
                    }
                }, null).display();
    }

    private void deleteMessages(final ArrayList<Message> messages)
    {
        MyCreds creds = MyCreds.getInstance(this);
        // All selected messages go in one request.
        String request = ApiRequests.deleteMultiMessageRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, messages,
                mChatType, mChatId, mContactUserId);
        VolleyRequests.getInstance(this).requestDeleteMultiMessage(request, mChatType,
                new Response.Listener<DeleteMessageResponse>()
                {
                    @Override
                    public void onResponse(DeleteMessageResponse response)
                    {
                        if (response != null && response.isSuccess())
                        {
                            SqlManager sqlManager = SqlManager.getInstance(ChatActivity.this);
                            sqlManager.openDatabase();
                            for (Message m : messages)
                            {
                                // Each message is updated in the database and in place with the
                                // server's updated time; one refresh then redraws them all.
                                sqlManager.updateDeletedMessage(mChatId, mChatType, m.id, response.updated);
                                m.isDeleted = 0;
                                m.updated = response.updated;
                            }
                            sqlManager.closeDatabase();
                            mAdapter.notifyDataSetChanged();
                        }

                        else
                        {
                            Toast.makeText(ChatActivity.this, response != null ? response.apiMessage
                                    : getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, mErrorListener);
    }

    private Response.ErrorListener mErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Shared by edit, delete and group delete for network failures; VolleyErrorHelper
            // turns the error into text.
            Toast.makeText(ChatActivity.this, VolleyErrorHelper.getMessage(error, ChatActivity.this),
                    Toast.LENGTH_SHORT).show();
        }
    };

    // ------------------------------------ action mode ------------------------------------

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.menu_chat_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        int size = mAdapter.mSelectionQueMap.size();
        // The selection map's values are read here as "own message" flags: this is true only when
        // no selected entry maps to false.
        boolean isAllOwn = !mAdapter.mSelectionQueMap.containsValue(false);
        boolean hasFiles = mAdapter.doesSelectionContainsFiles();
        // Copy is hidden as soon as any file is selected.
        menu.findItem(R.id.action_copy).setVisible(!hasFiles);
        // Edit needs exactly one selected message, of the user's own, that is not a file.
        menu.findItem(R.id.action_edit).setVisible(size == 1 && isAllOwn && !hasFiles);
        // Delete requires every selected message to be the user's own.
        menu.findItem(R.id.action_delete).setVisible(isAllOwn);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // Read before the selection is cleared at the end of this method.
        ArrayList<Message> messages = mAdapter.getSelectedMessages();
        int size = messages.size();

        switch (item.getItemId())
        {
            case R.id.action_copy:
                if (size == 1)
                {
                    // A single message copies its plain text.
                    Utils.copyTextToClipboard(this, messages.get(0).simpleMessage);
                    Toast.makeText(this, getString(R.string.label_message_copied), Toast.LENGTH_SHORT).show();
                }

                else
                {
                    // Several messages are joined by Utils; a null result copies nothing and shows
                    // no toast.
                    String formattedMessage = Utils.formatMultipleMessages(messages);
                    if (formattedMessage != null)
                    {
                        Utils.copyTextToClipboard(this, formattedMessage);
                        Toast.makeText(this, getString(R.string.label_multiple_message_copied, size),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.action_edit:
                // Goes through the adapter's onEditMessage, which this screen overrides to open
                // the edit dialog.
                mAdapter.onEditMessage(messages.get(0));
                break;

            case R.id.action_delete:
                confirmDeleteMessages(messages);
                break;
        }
        // Clear selection upon action item click
        mAdapter.clearSelection(true);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Clears the selection when the mode ends by any means, including the back key.
        mAdapter.clearSelection(false);
        mActionMode = null;
    }

    // ------------------------------------ menu ------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Group admin is decided from mChat's role, which setParticipants keeps current.
        boolean isGroupAdmin = mChatType == Chat.GROUP && mChat.isLoggedInUserGroupAdmin();
        menu.findItem(R.id.action_edit_group).setVisible(isGroupAdmin);
        // The general group can never be deleted from here, even by an admin.
        menu.findItem(R.id.action_delete_group).setVisible(isGroupAdmin && !mChat.isGeneralGroup());
        menu.findItem(R.id.action_mute).setVisible(!mIsMuted);
        menu.findItem(R.id.action_unmute).setVisible(mIsMuted);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent i;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_search:
                i = new Intent(this, SearchActivity.class);
                i.putExtra("chat", mChat);
                startActivity(i);
                break;

            case R.id.action_chat_info:
                i = new Intent(this, ChatInfoActivity.class);
                i.putExtra("chat", mChat);
                i.putExtra("selectedTab", 0);
                startActivityForResult(i, REQUEST_CHAT_INFO);
                break;

            case R.id.action_edit_group:
                i = new Intent(this, CreateEditGroupActivity.class);
                i.putExtra("chat_id", mChatId);
                startActivityForResult(i, REQUEST_EDIT_GROUP);
                break;

            case R.id.action_mute:
            case R.id.action_unmute:
                // One branch handles both items: mute sets the flag, unmute clears it.
                mIsMuted = item.getItemId() == R.id.action_mute;
                SqlManager sqlManager = SqlManager.getInstance(this);
                sqlManager.openDatabase();
                sqlManager.muteChat(mChatId, mChatType, mIsMuted ? 1 : 0);
                sqlManager.closeDatabase();
                // Swaps the visible mute and unmute items.
                invalidateOptionsMenu();
                break;

            case R.id.action_delete_group:
                // Asks for confirmation first; deleteGroup runs only on the positive button.
                new ConfirmationDialog(this, getString(R.string.title_alert), getString(R.string.label_confirm_delete_group),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                deleteGroup();
                            }
                        }, null).display();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void deleteGroup()
    {
        final MyCreds creds = MyCreds.getInstance(this);
        String request = ApiRequests.deleteGroupRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, mChatId);
        VolleyRequests.getInstance(this).requestDeleteGroup(request, new Response.Listener<DeleteGroupResponse>()
        {
            @Override
            public void onResponse(DeleteGroupResponse response)
            {
                if (response != null && response.isSuccess())
                {
                    // The server tells the other participants (system message action 5)
                    SqlManager sqlManager = SqlManager.getInstance(ChatActivity.this);
                    sqlManager.openDatabase();
                    // The chat is removed locally only after the server confirms, then the screen
                    // closes.
                    sqlManager.removeChat(mChatId, mChatType);
                    sqlManager.closeDatabase();
                    finish();
                }

                else
                {
                    Toast.makeText(ChatActivity.this, response != null ? response.apiMessage
                            : getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                }
            }
        }, mErrorListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHAT_INFO)
        {
            // Chat info answers 411 when this user can no longer stay in the group.
            if (resultCode == 411)
            {
                // The group was deleted, or this user removed from it
                finish();
            }

            else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("member_list"))
            {
                // Chat info may return an edited member list, which replaces the participants and
                // re-checks this user's role.
                ArrayList<User> members = data.getParcelableArrayListExtra("member_list");
                setParticipants(members);
            }
        }

        else if (requestCode == REQUEST_EDIT_GROUP && resultCode == Activity.RESULT_OK && data != null)
        {
            // The new title, description and updated time replace the values held in mChat, and
            // the toolbar title follows.
            mChat.title = data.getStringExtra("title");
            mChat.purpose = data.getStringExtra("description");
            mChat.updated = data.getStringExtra("updated");
            toolbar.setTitle(mChat.title);
        }

        else if (resultCode == Activity.RESULT_OK)
        {
            // 1 is the gallery, 2 the camera, 3 the file picker, as launched from
            // onAttachmentClick.
            switch (requestCode)
            {
                case 1:
                    if (data != null)
                    {
                        // A gallery pick is a content Uri, so it is copied to a file first.
                        uploadImage(data.getData());
                    }
                    break;

                case 2:
                    // The camera result is read from the file chosen before launching it, not from
                    // data.
                    if (mCameraRawImageFile != null && mCameraRawImageFile.exists())
                    {
                        uploadFile(mCameraRawImageFile);
                    }
                    break;

                case 3:
                    if (data != null && data.getData() != null)
                    {
                        // The picker's Uri path is taken as a file path; a Uri that does not name
                        // an existing file is ignored.
                        File file = new File(data.getData().getPath());
                        if (file.exists())
                        {
                            uploadFile(file);
                        }
                    }
                    break;
            }
        }
    }

    // ------------------------------------ system messages ------------------------------------

    private void attachSystemMessageListener()
    {
        MyCreds creds = MyCreds.getInstance(this);
        // The listener follows this user's own system message node, not the chat's.
        mSystemMessageRef = FirebaseHelper.getBaseRef(this)
                .child("users")
                .child(Long.toString(creds.mUserId))
                .child("systemMessage");
        // FirebaseHelper attaches the listener and reports the timestamp baseline; messages up to
        // that point are skipped.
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

    private ChildEventListener mSystemMessageListener = new ChildEventListener()
    {
        @Override
        public void onChildAdded(DataSnapshot ds, String s)
        {
            SystemMessage sm = ds.getValue(SystemMessage.class);
            // A missing timestamp counts as 0, which never passes the check below while the
            // baseline is not negative.
            long nTs = sm.getTimestampLong() != null ? sm.getTimestampLong() : 0;
            // Only messages newer than the baseline and aimed at this chat are acted on.
            if (nTs > mInitialSystemTimestamp && mChat.id == sm.projectId)
            {
                switch (sm.action)
                {
                    case FirebaseHelper.ACTION_NEW_USER_JOINED_GROUP:
                        ObjectMapper om = JacksonRequest.ObjectMapperHolder.getObjectMapper();
                        try
                        {
                            // userData holds a JSON list of users; each one not already present,
                            // by id, is appended to the in-memory participant list.
                            ArrayList<User> newParticipantList = om.readValue(sm.userData,
                                    om.getTypeFactory().constructCollectionType(ArrayList.class, User.class));
                            for (User newParticipant : newParticipantList)
                            {
                                boolean exists = false;
                                for (User existingUser : mChat.participantList)
                                {
                                    if (newParticipant.id == existingUser.id)
                                    {
                                        exists = true;
                                        break;
                                    }
                                }
                                // Only the in-memory list changes, neither the database nor the
                                // menu; it feeds the mention suggestions.
                                if (!exists)
                                {
                                    mChat.participantList.add(newParticipant);
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        break;

                    case FirebaseHelper.ACTION_LEFT_GROUP:
                        // This user was removed: the input is disabled and the screen closes when
                        // the dialog is confirmed.
                        showLeaveDialog(R.string.label_removed_from_group);
                        break;

                    case FirebaseHelper.ACTION_USER_LEFT_GROUP:
                        try
                        {
                            // userData holds a JSON object with the user id; a parse failure is
                            // logged and the list stays unchanged.
                            long userId = new JSONObject(sm.userData).getLong("userId");
                            for (User existingUser : mChat.participantList)
                            {
                                if (userId == existingUser.id)
                                {
                                    // Stops right after removing, since continuing a for-each loop
                                    // over a list that was just changed would throw
                                    // ConcurrentModificationException.
                                    mChat.participantList.remove(existingUser);
                                    break;
                                }
                            }
                        }
                        catch (JSONException | NullPointerException e)
                        {
                            e.printStackTrace();
                        }
                        break;

                    case FirebaseHelper.ACTION_GROUP_DELETED:
                        showLeaveDialog(R.string.label_group_deleted);
                        break;
                }
            }
        }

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

    private void showLeaveDialog(int messageRes)
    {
        // The input is disabled first, so nothing can be sent while the dialog is shown.
        ButterKnife.apply(inputUIList, DISABLE_INPUT);
        new ConfirmationDialog(this, getString(R.string.title_alert), getString(messageRes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                }).display();
    }

    /**
     * Each view of inputUIList is disabled; the action is static and holds no reference to the
     * activity.
     */
    private static final ButterKnife.Action<View> DISABLE_INPUT = new ButterKnife.Action<View>()
    {
        @Override
        public void apply(View view, int index)
        {
            view.setEnabled(false);
        }
    };

    // ------------------------------------ lifecycle ------------------------------------

    @Override
    protected void onResume()
    {
        super.onResume();
        // Marks this chat as the one on screen.
        SPManager.getInstance(this).setActiveChat(mChatId, mChatType);
        // Registered only while the screen is resumed; messages that arrive in between are shown
        // by the reload on the next open.
        registerReceiver(mNewMessageReceiver, new IntentFilter(Broadcasts.ACTION_NEW_MESSAGE));
        // Anything that arrived while the screen was in the background is marked read on return.
        markAsRead();
    }

    @Override
    protected void onPause()
    {
        // Clears the active chat and removes the receiver registered in onResume, so the two stay
        // paired.
        super.onPause();
        SPManager.getInstance(this).clearActiveChat();
        unregisterReceiver(mNewMessageReceiver);

        // What is typed and not sent comes back when the chat reopens
        String text = etMessage.getText() != null ? etMessage.getText().toString().trim() : "";
        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        // Non-empty trimmed text is saved as the draft; empty input removes any saved draft.
        if (text.length() > 0)
        {
            sqlManager.saveDraftMessage(text, mChatId, mChatType);
        }

        else
        {
            sqlManager.deleteDraft(mChatId, mChatType);
        }
        sqlManager.closeDatabase();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Detaches the adapter's transfer listeners, so that finished transfers no longer call
        // into this screen.
        mAdapter.removeAllListeners();
        // Only this screen's upload observers are detached; the service keeps its own listeners,
        // which send the file message.
        for (TransferObserver o : mUploadObservers)
        {
            o.cleanTransferListener();
        }
        // Ends the binding made in init; the transfers themselves are run by the TransferUtility
        // the service started them with.
        unbindService(this);
        if (mSystemMessageRef != null)
        {
            // Null for contact chats, which never attach the system-message listener.
            mSystemMessageRef.removeEventListener(mSystemMessageListener);
        }
    }
}
