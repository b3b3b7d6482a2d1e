/*
 * Signs a user in, syncs their organization team and chats into SQLite, then hands off to
 * HomeActivity; when credentials are already stored it skips sign-in and forwards any shared text
 * or image straight to HomeActivity. initLogin posts the login request, and LoginResponseListener
 * builds the credentials to save and calls syncData, which fires the team-list and chat-list
 * requests side by side. Both success listeners append to shared lists and bump mTaskCounter, and
 * only when it reaches TASK_COMPLETE_BENCHMARK does SaveDataTask write everything on a background
 * thread and start HomeActivity. Any sync failure cancels the other request and resets the shared
 * state.
 */
package com.lordalor.ui.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.firebase.client.Firebase;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.firebase.FirebaseHelper;
import com.lordalor.gcm.RegistrationIntentService;
import com.lordalor.models.Chat;
import com.lordalor.models.ChatListResponse;
import com.lordalor.models.MyCreds;
import com.lordalor.models.Organization;
import com.lordalor.models.OrganizationTeamListResponse;
import com.lordalor.models.User;
import com.lordalor.models.UserResponse;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyManager;
import com.lordalor.network.VolleyRequests;
import com.lordalor.ui.fragments.BaseFragment;
import com.lordalor.ui.fragments.SignInFragment;
import com.lordalor.utils.Logger;
import com.lordalor.utils.MediaUtils;
import com.lordalor.utils.SPManager;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.PageIndicator;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Login activity class to handle user sign-in and the initial data sync
 */
public class LoginActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener
{
    /**
     * Assigned by the generated LoginActivity$$ViewBinder during init, so these fields cannot be
     * private.
     */
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.pageIndicator)
    PageIndicator pageIndicator;

    /**
     * Built from a successful login response; syncData and SaveDataTask both read it, so it must
     * be set before either runs.
     */
    private MyCreds mCredsToSave;
    private ProgressDialog mProgressDialog;

    // By default we shall have two tasks running, one to fetch org team list and other to fetch user's chats
    private static final int TASK_COMPLETE_BENCHMARK = 2;
    /**
     * Counts successful sync responses: team list then chat list, or the reverse, takes it 0 to 1
     * to 2, and 2 starts SaveDataTask; processSyncFailure sets it back to 0.
     */
    private int mTaskCounter = 0;
    // Flag to know whether we are fetching new gcm registration id or not
    private boolean isFetchingGCMId = false;

    /**
     * Filled by the sync listeners and read by SaveDataTask; processSyncFailure empties both
     * lists.
     */
    private ArrayList<User> mOrganizationMemberList = new ArrayList<>();
    private ArrayList<Chat> mChatList = new ArrayList<>();
    /**
     * Taken from the login response and passed to HomeActivity as the "email" extra.
     */
    private String mUserEmail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the activity is invoked with an ACTION_VIEW intent, clear previously stored
        // org credentials so that they are not picked for login.
        if (getIntent().ACTION_VIEW.equals(getIntent().getAction()))
        {
            MyCreds.clear(this);
        }

        // Stored credentials mean the user is already signed in, so the login UI is skipped and
        // any share intent is relayed to HomeActivity.
        if (MyCreds.getInstance(this) != null)
        {
            Intent i = new Intent(this, HomeActivity.class);

            String action = getIntent().getAction();
            String type = getIntent().getType();

            Logger.log("MIME: " + type);

            // Only a send intent with a MIME type is relayed; any other intent just opens
            // HomeActivity without extras.
            if (Intent.ACTION_SEND.equals(action) && type != null)
            {
                i.setType(type);
                if ("text/plain".equals(type))
                {
                    i.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
                }

                else if (type.startsWith("image/"))
                {
                    Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                    // A Google Photos URI is copied into a local file first, and the file URI is
                    // passed on in place of the original.
                    boolean isGooglePhotosUri = MediaUtils.isGooglePhotosUri(imageUri);

                    if (isGooglePhotosUri)
                    {
                        File destinationFile = MediaUtils.getDestinationFile(MediaUtils.generateImageName());
                        // try-with-resources closes both the descriptor and the output stream,
                        // also when the copy throws.
                        try (ParcelFileDescriptor parcelFileDescriptor =
                                     getContentResolver().openFileDescriptor(imageUri, "r");
                             FileOutputStream fos = new FileOutputStream(destinationFile))
                        {
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            Logger.log("fd: " + (fileDescriptor != null));

                            InputStream is = new FileInputStream(fileDescriptor);
                            int BUFFER_SIZE = 1024;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int length;
                            // Copies in 1024-byte chunks until read reports no more data.
                            while ((length = is.read(buffer)) > 0)
                            {
                                fos.write(buffer, 0, length);
                            }
                            fos.flush();
                            is.close();

                            // The stream extra is set only after a complete copy; on an exception
                            // HomeActivity still starts, just without EXTRA_STREAM.
                            Uri imageFileUri = Uri.fromFile(destinationFile);
                            i.putExtra(Intent.EXTRA_STREAM, imageFileUri);
                        }

                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(this, getString(R.string.error_unable_to_fetch_media), Toast.LENGTH_SHORT).show();
                        }

                        catch (IOException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(this, getString(R.string.error_unable_to_fetch_media), Toast.LENGTH_SHORT).show();
                        }
                    }

                    else
                    {
                        i.putExtra(Intent.EXTRA_STREAM, imageUri);
                    }
                }

                else
                {
                    // An unsupported type still opens HomeActivity, only without the shared
                    // content.
                    Toast.makeText(this, "File type not supported for sharing.", Toast.LENGTH_SHORT).show();
                }
            }

            startActivity(i);
            // Suppresses the transition animation, and finish removes this activity so Back from
            // HomeActivity does not return here.
            overridePendingTransition(0, 0);
            finish();
        }

        else
        {
            // Only the signed-out path builds the UI; setContentView must come before init because
            // ButterKnife.bind looks up views in this layout.
            setContentView(R.layout.activity_login);

            initGCM();
            init();
        }
    }

    private void init()
    {
        ButterKnife.bind(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The sign-in fragment is the root page: kept off the back stack and not animated, so
        // onBackStackChanged sees a count of 0 while it shows.
        replaceFragment(new SignInFragment(), false, false, false);
        // Matches the count + 1 that onBackStackChanged uses for an empty back stack.
        pageIndicator.setSelectedTillIndex(1);

        IntentFilter filter = new IntentFilter();
        filter.addAction("gcmRegistrationComp");
        filter.addAction("gcmRegistrationFailed");
        // Registered on the application context; onDestroy unregisters it from the same context.
        getApplicationContext().registerReceiver(mReceiver, filter);
        // Created only on the signed-out path; every later use of mProgressDialog depends on init
        // having run.
        mProgressDialog = new ProgressDialog(this);
    }

    private void initGCM()
    {
        // Check google play services availability
        if (Utils.checkPlayServices(this))
        {
            // If the gcm token is not present then fire request to IntentService to get gcm token
            if (SPManager.getInstance(this).getGCMToken() == null)
            {
                // Set before the service starts; mReceiver clears it once a registration broadcast
                // arrives.
                isFetchingGCMId = true;
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        }
    }

    public void initLogin(String userEmail, String psw, Organization organization)
    {
        // The dialog stays up through login and sync, until a failure or processSyncSuccess
        // dismisses it.
        Utils.showProgressDialog(mProgressDialog, getString(R.string.task_signing_in));
        // Sends whatever GCM token is stored at this moment, which is still null if registration
        // has not finished.
        String loginRequest = ApiRequests.loginRequest(organization.name, userEmail, psw, SPManager.getInstance(this).getGCMToken(), Utils.getAppVersionCode(this));
        // Each login gets a new LoginResponseListener holding the chosen organization, so its id
        // and name can be saved with the credentials.
        VolleyRequests.getInstance(this).requestUserSignIn(loginRequest, new LoginResponseListener(organization), mErrorListener);

        Utils.hideKeypad(this);
    }

    /**
     * Initializes fetching(sync) process and once done send user to HomeActivity
     */
    public void syncData()
    {
        // Reuses the dialog initLogin already showed, changing only its text.
        mProgressDialog.setMessage(getString(R.string.task_syncing));

        // Fire request to get OrgTeam
        String orgTeamRequest = ApiRequests.organizationTeamListRequest(mCredsToSave.mOrgName, mCredsToSave.mTokenId, mCredsToSave.mUserId, 0, 0, "", mCredsToSave.mOrgRole);
        // The two requests run independently and may answer in either order; each failure path,
        // error or non-success answer, ends in processSyncFailure.
        VolleyRequests.getInstance(this).requestOrganizationTeamList(orgTeamRequest, mTeamListResponseListener, mSyncErrorListener);

        // Fire request to get chats
        String chatListRequest = ApiRequests.chatListRequest(mCredsToSave.mOrgName, mCredsToSave.mTokenId, mCredsToSave.mUserId, 0, 0, "", mCredsToSave.mOrgRole);
        VolleyRequests.getInstance(this).requestChatList(chatListRequest, mChatListResponseListener, mSyncErrorListener);
    }

    /**
     * Changes application state to clear state
     */
    private void processSyncFailure()
    {
        // The other sync request may still be on its way: its answer must not count towards a later sign-in
        VolleyManager.getInstance(this).cancelPendingRequests(VolleyRequests.METHOD_ORG_TEAM_LIST);
        VolleyManager.getInstance(this).cancelPendingRequests(VolleyRequests.METHOD_CHAT_LIST);
        // Clearing the credentials, lists and counter lets a retried sign-in start from the same
        // empty state as the first one.
        MyCreds.clear(this);
        mOrganizationMemberList.clear();
        mChatList.clear();
        mTaskCounter = 0;

        Utils.dismissProgressDialog(mProgressDialog);
    }

    /**
     * Changes application state after finishing sync process
     */
    private void processSyncSuccess()
    {
        // Once data is stored, we can move user to HomeScreen
        Utils.dismissProgressDialog(mProgressDialog);

        // Send user to home activity
        Intent i = new Intent(LoginActivity.this, HomeActivity.class);
        i.putExtra("email", mUserEmail);
        // NEW_TASK with CLEAR_TASK starts HomeActivity in a fresh task, so nothing from the login
        // flow stays beneath it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public void setActivityTitle(String title, boolean isUpRequired)
    {
        configureToolbar(mToolbar, title, isUpRequired);
    }

    public void configureToolbar(Toolbar toolbar, String title, boolean isUpRequired)
    {
        if (toolbar != null)
        {
            // A null or empty title becomes an empty string.
            toolbar.setTitle(TextUtils.isEmpty(title) ? "" : title);
            // The toolbar must be installed as the action bar first, since the calls below act on
            // getSupportActionBar.
            setSupportActionBar(toolbar);
            if (isUpRequired)
            {
                getSupportActionBar().setHomeAsUpIndicator(0);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            else
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
            }
        }
    }
    
    /**
     * Swaps the fragment in content_frame and does nothing for null; for example (f, true, true,
     * false) adds an unnamed back stack entry with slide-left enter and exit plus reverse pop
     * animations, while animated false ignores pop entirely.
     */
    public void replaceFragment(BaseFragment fragment, boolean addToBackStack, boolean animated, boolean pop)
    {
        if (fragment != null)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (addToBackStack)
            {
                ft.addToBackStack(null);
            }

            if (animated)
            {
                if (!pop)
                {
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                }

                // Reversing default pop animations
                else
                {
                    // With pop set, only enter and exit animations are given and no pop
                    // animations, so the fragment slides in from the left.
                    ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }

            ft.replace(R.id.content_frame, fragment);
            // commit is asynchronous; the new fragment is attached on a later main-thread pass.
            ft.commit();
        }
    }

    @Override
    public void onBackStackChanged()
    {
        // Reset toolbar title and hide back button if we have only one fragment left
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // Example: the root sign-in page alone gives a count of 0 and highlights up to index 1;
        // one pushed fragment gives 2.
        pageIndicator.setSelectedTillIndex(count + 1);

        // The up arrow appears only while a fragment is shown and a back stack entry exists to
        // pop.
        if (fragment != null && count > 0)
        {
            setActivityTitle("", true);
        }

        else
        {
            setActivityTitle("", false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        if (item.getItemId() == android.R.id.home)
        {
            // The toolbar up arrow acts like the system Back button, popping the fragment back
            // stack or closing the activity.
            onBackPressed();
            result = true;
        }

        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // On the already-signed-in path init never ran, so unregistering throws
            // IllegalArgumentException, and that is expected.
            getApplicationContext().unregisterReceiver(mReceiver);
        }
        catch (IllegalArgumentException e)
        {
            // Receiver was not registered
        }
    }

    /**
     * LoginResponseListener
     * Listener class dedicated to handle users' login response
     */
    private class LoginResponseListener implements Response.Listener<UserResponse>
    {
        private Organization org;

        public LoginResponseListener(Organization o)
        {
            this.org = o;
        }

        @Override
        public void onResponse(UserResponse response)
        {
            // A login counts only when the response exists, reports success and carries a user;
            // otherwise the API message, or "unknown", is shown.
            if (response != null && response.isSuccess() && response.user != null)
            {
                mUserEmail = response.user.email;
                // Held only in memory until SaveDataTask writes it to the database.
                mCredsToSave = new MyCreds();
                mCredsToSave.mOrgId = org.id;
                mCredsToSave.mOrgName = org.name;
                mCredsToSave.mTokenId = response.user.tokenId;
                mCredsToSave.mUserId = response.user.id;
                mCredsToSave.mUserName = response.user.userName;
                mCredsToSave.mOrgRole = response.user.organizationRole;
                mCredsToSave.mFirebaseAuthToken = response.user.firebaseAuthToken;

                // Publish the user's profile to Firebase
                Firebase rootRef = new Firebase(FirebaseHelper.BASE_URL);
                Firebase orgRef = rootRef.child(org.name);
                Firebase newUserRef = orgRef.child("users").child(Long.toString(response.user.id));
                Firebase newProfileRef = newUserRef.child("profile");
                // The Firebase write is not awaited; sync starts right after, whatever its
                // outcome.
                newProfileRef.setValue(response.user);

                syncData();
            }

            else
            {
                Toast.makeText(LoginActivity.this, "Login failed: " + (response != null && response.apiMessage != null ? response.apiMessage : "unknown"), Toast.LENGTH_SHORT).show();
                Utils.dismissProgressDialog(mProgressDialog);
            }
        }
    }

    /**
     * Error listener which handles volley errors
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            Toast.makeText(LoginActivity.this, VolleyErrorHelper.getMessage(error, LoginActivity.this), Toast.LENGTH_SHORT).show();
            Utils.dismissProgressDialog(mProgressDialog);
        }
    };

    /**
     * Response listener for organization team response
     */
    private Response.Listener<OrganizationTeamListResponse> mTeamListResponseListener = new Response.Listener<OrganizationTeamListResponse>()
    {
        @Override
        public void onResponse(OrganizationTeamListResponse response)
        {
            if (response != null && response.isSuccess())
            {
                // Members are appended; processSyncFailure empties the list so a retried sync does
                // not add them twice.
                mOrganizationMemberList.addAll(response.orgTeamList);
                mTaskCounter++;

                // If we have received all sync responses, let's process and store them into SQLite
                if (mTaskCounter == TASK_COMPLETE_BENCHMARK)
                {
                    // For one sync, only the second listener to succeed sees the counter reach 2,
                    // so SaveDataTask starts once.
                    new SaveDataTask().execute();
                }
            }
            
            else
            {
                // A non-success answer is handled like a network error: the other request is
                // cancelled and the state reset.
                Toast.makeText(LoginActivity.this, "Sync failed!", Toast.LENGTH_LONG).show();
                processSyncFailure();
            }
        }
    };

    /**
     * Response listener for chat list response
     */
    private Response.Listener<ChatListResponse> mChatListResponseListener = new Response.Listener<ChatListResponse>()
    {
        @Override
        public void onResponse(ChatListResponse response)
        {
            if (response != null && response.isSuccess())
            {
                // Same counting as the team list listener; either one may be the one that reaches
                // 2.
                mChatList.addAll(response.chatList);
                mTaskCounter++;

                // If we have received all sync responses, let's process and store them into SQLite
                if (mTaskCounter == TASK_COMPLETE_BENCHMARK)
                {
                    new SaveDataTask().execute();
                }
            }

            else
            {
                Toast.makeText(LoginActivity.this, "Sync failed!", Toast.LENGTH_LONG).show();
                processSyncFailure();
            }
        }
    };

    /**
     * Shared by both sync requests; processSyncFailure cancels the other request as well.
     */
    private Response.ErrorListener mSyncErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Process sync failure
            processSyncFailure();

            Toast.makeText(LoginActivity.this, "Sync failed: " + VolleyErrorHelper.getMessage(error, LoginActivity.this), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * AsyncTask for processing and saving fetched data into SQLite database
     */
    private class SaveDataTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs off the main thread and reads mCredsToSave and both lists filled by the listeners.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            SqlManager sqlManager = SqlManager.getInstance(LoginActivity.this);
            sqlManager.openDatabase();

            // Save users detail in our database
            sqlManager.clearUser();
            sqlManager.saveUser(mCredsToSave.mOrgId, mCredsToSave.mOrgName, mCredsToSave.mTokenId,
                    mCredsToSave.mUserId, mCredsToSave.mUserName, mCredsToSave.mOrgRole, mCredsToSave.mFirebaseAuthToken);

            // Traverse through members and save them one by one
            for (User user : mOrganizationMemberList)
            {
                sqlManager.insertOrganizationMember(user);
            }

            for (Chat chat : mChatList)
            {
                // Synced latest messages are already pushed and read
                if (chat.latestMessage != null)
                {
                    chat.latestMessage.isPushed = 1;
                    chat.latestMessage.isRead = 1;
                }
                sqlManager.insertChat(chat, 0, 0);

                // Type 1 chats are groups
                if (chat.type == Chat.GROUP)
                {
                    sqlManager.insertGroup(chat);
                }
            }

            // Finally close DB
            sqlManager.closeDatabase();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // onPostExecute runs on the main thread, so the dialog and activity can be used here.
            processSyncSuccess();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registration finished either way, so the token fetch is no longer pending
            switch (intent.getAction())
            {
                case "gcmRegistrationComp":
                case "gcmRegistrationFailed":
                // default shares the block, so any other action delivered here also clears the
                // flag.
                default:
                {
                    isFetchingGCMId = false;
                    break;
                }
            }
        }
    };
}
