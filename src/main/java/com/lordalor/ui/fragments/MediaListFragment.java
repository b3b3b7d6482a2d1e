/*
 * Shows the file messages of one chat in a pageable, searchable list and lets the user open,
 * download or upload files. fetchMediaList asks Volley for a page whose offset is the count
 * already loaded. onResponse appends to mMediaList, and filterResults copies the matches into
 * mSearchResultList, the list the adapter shows. A Firebase child listener adds new file messages
 * through NewFileJob and drops deleted ones. Transfers go through the bound ObserverService, and
 * storage permission requests record the waiting action so onRequestPermissionsResult can resume
 * it. onActivityCreated must run before onStart, since it sets mChat and mChatRef.
 */
package com.lordalor.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.interfaces.DraweeController;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.firebase.FirebaseHelper;
import com.lordalor.interfaces.OnChatItemClickListener;
import com.lordalor.models.Chat;
import com.lordalor.models.MediaListResponse;
import com.lordalor.models.Message;
import com.lordalor.models.MyCreds;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyRequests;
import com.lordalor.s3.ObserverService;
import com.lordalor.s3.S3Helper;
import com.lordalor.ui.activities.ChatInfoActivity;
import com.lordalor.ui.adapters.MediaAdapter;
import com.lordalor.ui.dialogs.UploadSourceOptionBuilder;
import com.lordalor.utils.EndlessRecyclerOnScrollListener;
import com.lordalor.utils.MediaUtils;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MediaListFragment extends BaseFragment implements ServiceConnection,
        Response.Listener<MediaListResponse>, Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener,
        OnChatItemClickListener {
    @Bind(R.id.swipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @Bind(R.id.rvMedia)
    RecyclerView rvMedia;
    @Bind(R.id.flNoFiles)
    FrameLayout flNoFiles;
    @Bind(R.id.progressBar)
    ProgressBar progressBar;
    @Bind(R.id.tvNoResult)
    CFTextView tvNoResult;

    /**
     * Every loaded file message, newest Firebase arrivals at index 0 and server pages appended at
     * the end.
     */
    private ArrayList<Message> mMediaList = new ArrayList<>();
    /**
     * The adapter holds this very instance, so it is always cleared and refilled in place, never
     * reassigned.
     */
    private ArrayList<Message> mSearchResultList = new ArrayList<>();

    /**
     * Shared with the adapter by reference; updateObserverMap refills this same map from the
     * service's per-chat download map.
     */
    private HashMap<Long, Integer> mDownloadMap = new HashMap<>();
    private MediaAdapter mMediaAdapter;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private Chat mChat;
    /**
     * 1 means no page has loaded yet: the progress bar shows only then. It is raised after each
     * successful response and reset on refresh. The request offset comes from the list size, not
     * from this.
     */
    private int mPage = 1;
    private String mSearchKeyword;
    private ObserverService mObserverService;
    /**
     * -1 means nothing is waiting, 1 means a download waits for storage permission, and 4 means
     * the upload chooser does. onRequestPermissionsResult switches on these values.
     */
    private int mPendingRequest = -1;
    private Message mPendingDownloadDueToRequest;
    private File mCameraRawImageFile;

    // For fetching new files message added to chat in firebase
    private Firebase mChatRef;
    /**
     * Read from the database in onStart; only Firebase children with a larger numeric key count as
     * new.
     */
    private long latestMessageId = 0;
    /**
     * Keeps onLoadMore from starting a second fetch while one is in flight.
     */
    private boolean isLoading = false;
    /**
     * True only when the last page came back full (25 items), so scrolling stops asking once a
     * short page arrives.
     */
    private boolean areMoreMessagesAvailable = false;

    private ChildEventListener mChatListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            try {
                // Keys are message ids. A non-numeric key throws NumberFormatException, which is
                // swallowed, so that child is skipped.
                long messageId = Long.parseLong(dataSnapshot.getKey());
                // Firebase also reports every existing child when the listener is attached. This
                // test keeps only ids above the stored latest one: with latestMessageId 40, key 41
                // passes and key 40 is skipped.
                if (messageId >= (latestMessageId + 1)) {
                    Message m = dataSnapshot.getValue(Message.class);
                    if (m != null) {
                        m.id = messageId;
                        // Whether the message is a file, and whether it is already listed, is
                        // decided in NewFileJob.
                        new NewFileJob().execute(m);
                    }
                }
            } catch (FirebaseException | NumberFormatException e) {
                // Do nothing
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            try {
                long messageId = Long.parseLong(dataSnapshot.getKey());
                Message m = dataSnapshot.getValue(Message.class);
                // Only changes to file messages that are now marked deleted matter. The match is a
                // linear search on id, and the list is refiltered only if something was removed.
                if (m != null && m.isFile()) {
                    m.id = messageId;
                    if (m.isDeleted()) {
                        Message fileToRemove = null;
                        for (Message f : mMediaList) {
                            if (f.id == m.id) {
                                fileToRemove = f;
                                break;
                            }
                        }

                        if (fileToRemove != null) {
                            mMediaList.remove(fileToRemove);
                            filterResults();
                        }
                    }
                }
            } catch (FirebaseException e) {
                e.printStackTrace();
            }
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

    public MediaListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_list, container, false);
        init(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SqlManager sqlManager = SqlManager.getInstance(getActivity());
        sqlManager.openDatabase();
        String mOrgName = sqlManager.getOrgName();
        sqlManager.closeDatabase();

        // The host must be a ChatInfoActivity or this cast throws. The chat type picks the
        // "groups" or "contacts" branch for the messages reference.
        mChat = ((ChatInfoActivity) getActivity()).mChat;
        mChatRef = FirebaseHelper.getBaseRef(getActivity()).child(mChat.type == Chat.GROUP ? "groups" : "contacts").
                child(String.valueOf(mChat.id)).child("messages");

        // The service connects asynchronously. Until onServiceConnected runs, mObserverService is
        // null and uploadFile and downloadFile do nothing.
        getActivity().bindService(new Intent(getActivity(), ObserverService.class), this, Context.BIND_AUTO_CREATE);

        fetchMediaList(false);
    }

    private void init(View rootView) {
        ButterKnife.bind(this, rootView);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        rvMedia.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvMedia.setLayoutManager(linearLayoutManager);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        defaultItemAnimator.setSupportsChangeAnimations(false);
        rvMedia.setItemAnimator(defaultItemAnimator);
        rvMedia.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .color(ContextCompat.getColor(getActivity(), R.color.dividerColor))
                .sizeResId(R.dimen.divider_size)
                .build());

        // Loads the next page only when no fetch is running and the previous page was full.
        mScrollListener = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore() {
                if (!isLoading && areMoreMessagesAvailable) {
                    fetchMediaList(false);
                }
            }
        };
        rvMedia.addOnScrollListener(mScrollListener);

        // The adapter gets the filtered list and the download map by reference, so later in-place
        // changes reach it.
        mMediaAdapter = new MediaAdapter(getActivity(), mSearchResultList, mDownloadMap);
        mMediaAdapter.setOnChatItemClickListener(this);
        rvMedia.setAdapter(mMediaAdapter);
    }

    /**
     * Requests 25 items starting at the number already loaded: after two full pages the offset is
     * 50, and after a refresh it is 0 because the list is cleared first. Without credentials
     * nothing happens and isLoading stays as it was. A refresh shows the swipe indicator, so the
     * progress bar is used only for the first normal page.
     */
    private void fetchMediaList(boolean isRefresh) {
        MyCreds creds = MyCreds.getInstance(getActivity());

        if (creds != null) {
            isLoading = true;
            if (isRefresh) {
                mPage = 1;
                mMediaList.clear();
            } else if (mPage == 1) {
                progressBar.setVisibility(View.VISIBLE);
            }

            String mediaUrl = mChat.type == Chat.GROUP ?
                    ApiRequests.groupMediaList(creds.mOrgName, creds.mTokenId, creds.mUserId, mChat.id, mMediaList.size(), 25) :
                    ApiRequests.contactMediaList(creds.mOrgName, creds.mTokenId, creds.mUserId, mChat.id, mMediaList.size(), 25);

            VolleyRequests.getInstance(getActivity()).requestMediaList(mediaUrl, mChat.type,
                    this, this);
        }
    }

    /**
     * Rebuilds the shown list. With no keyword it holds everything. Otherwise it keeps each
     * message whose text, lowercased in the default locale, contains the keyword; null texts are
     * dropped. For example, with 3 loaded files and no match, the list empties, flNoFiles stays
     * hidden and tvNoResult shows. flNoFiles shows only when nothing is loaded and no search is
     * active.
     */
    private void filterResults() {
        mSearchResultList.clear();

        if (TextUtils.isEmpty(mSearchKeyword)) {
            mSearchResultList.addAll(mMediaList);
        } else {
            for (Message message : mMediaList) {
                if (message.message != null && message.message.toLowerCase(Locale.getDefault()).contains(mSearchKeyword)) {
                    mSearchResultList.add(message);
                }
            }
        }

        mMediaAdapter.notifyDataSetChanged();
        flNoFiles.setVisibility(mMediaList.size() == 0 && TextUtils.isEmpty(mSearchKeyword) ? View.VISIBLE : View.GONE);
        tvNoResult.setVisibility(TextUtils.isEmpty(mSearchKeyword) || mSearchResultList.size() != 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * On API 23 and above without write-storage permission, this records 4 and asks for it, and a
     * grant calls this method again. Otherwise it opens the source chooser.
     */
    public void requestNewUpload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            mPendingRequest = 4;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            mPendingRequest = -1;
            new UploadSourceOptionBuilder(getActivity()) {

                @Override
                public void onOptionSelected(int source) {
                    switch (source) {
                        case UploadSourceOptionBuilder.GALLERY:
                            Utils.openGallery(getActivity());
                            break;

                        case UploadSourceOptionBuilder.CAMERA:
                            // mkdir creates only the last folder level. The timestamped file is
                            // kept in mCameraRawImageFile so the camera result branch of
                            // onActivityResult can upload it.
                            File folder = new File(S3Helper.getLocalFolderPath(true));

                            if (!folder.exists()) {
                                folder.mkdir();
                            }

                            mCameraRawImageFile = new File(folder, "WH_CAM_" + System.currentTimeMillis() + ".jpg");
                            Utils.openCamera(getActivity(), mCameraRawImageFile);
                            break;

                        case UploadSourceOptionBuilder.FILE_EXPLORER:
                            Utils.openFilePicker(getActivity());
                            break;
                    }
                }
            }.display();
        }
    }

    private void uploadFile(File file) {
        if (mObserverService != null) {
            // Queued with the chat's id, type, user and title. If the service is not bound yet,
            // the file is dropped.
            mObserverService.addUploadToQueue(file, mChat.id, mChat.type, mChat.userId, mChat.title);
        }
    }

    /**
     * Uses the same permission pattern as requestNewUpload, but also keeps the message so it can
     * be retried after a grant. Once queued, the returned download id is registered with the
     * adapter so the row can follow progress.
     */
    private void downloadFile(Message message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            mPendingRequest = 1;
            mPendingDownloadDueToRequest = message;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            mPendingRequest = -1;
            if (mObserverService != null) {
                int downloadId = mObserverService.addDownloadToQueue(message, mChat.id, mChat.type);
                if (mMediaAdapter != null) {
                    mMediaAdapter.addNewDownloadObserver(message, downloadId);
                }
            }
        }
    }

    /**
     * Clearing and refilling the existing map keeps the adapter's reference valid. A null result
     * from the service leaves the map empty.
     */
    private void updateObserverMap() {
        if (mObserverService != null && mChat != null) {
            HashMap<Long, Integer> dMap = mObserverService.getDownloadMapForChat(mChat.id, mChat.type);
            mDownloadMap.clear();

            if (dMap != null) {
                mDownloadMap.putAll(dMap);
            }

            if (mMediaAdapter != null) {
                mMediaAdapter.setDownloadMap(mDownloadMap);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The returned data is an image URI. It is saved to a local file through
                // MediaUtils, and the upload happens only in the onSaved callback.
                case 1:
                    if (data != null) {
                        MediaUtils.saveImage(getActivity(), data.getData(), new MediaUtils.SaveMediaListener() {
                            @Override
                            public void onSaved(File file) {
                                uploadFile(file);
                            }

                            @Override
                            public void onFailed() {
                                Toast.makeText(getActivity(), getString(R.string.error_unable_to_fetch_media),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;

                // Uploads the file prepared before the camera was opened, if the camera actually
                // wrote it.
                case 2:
                    if (mCameraRawImageFile != null && mCameraRawImageFile.exists()) {
                        uploadFile(mCameraRawImageFile);
                    }
                    break;

                case 3:
                    if (data != null) {
                        Uri uri = data.getData();
                        // The file is built from the URI's path, so it uploads only when that path
                        // names an existing local file.
                        File file = new File(uri.getPath());

                        if (file != null && file.exists()) {
                            uploadFile(file);
                        }

                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both permission requests use code 1, so mPendingRequest decides which action resumes. A
        // denial clears the waiting state and shows a toast.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (mPendingRequest) {
                        case 1:
                            downloadFile(mPendingDownloadDueToRequest);
                            break;

                        case 4:
                            requestNewUpload();
                            break;
                    }
                } else {
                    mPendingDownloadDueToRequest = null;
                    mPendingRequest = -1;
                    Toast.makeText(getActivity(), getString(R.string.error_storage_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Views are touched only while attached. Resetting the scroll listener's loading flag lets
        // endless scrolling trigger again later.
        if (isAdded()) {
            progressBar.setVisibility(View.GONE);
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            isLoading = false;
            if (mScrollListener != null) {
                mScrollListener.loading = false;
            }

            Snackbar.make(rvMedia, VolleyErrorHelper.getMessage(error, getActivity()),
                    Snackbar.LENGTH_LONG)
                    .show();
        }

        // Cleared even when detached, so a later fetch is not blocked forever.
        isLoading = false;
    }

    @Override
    public void onResponse(MediaListResponse response) {
        if (isAdded()) {
            if (response != null && response.isSuccess()) {
                if (response.mediaList != null) {
                    // A full page means more may follow: 25 items gives true, 12 gives false.
                    areMoreMessagesAvailable = response.mediaList.size() >= 25;
                    SqlManager sqlManager = SqlManager.getInstance(getActivity());
                    sqlManager.openDatabase();

                    // Each message is marked pushed and reconciled with the local database state
                    // before being appended.
                    for (Message message : response.mediaList) {
                        message.isPushed = 1;
                        Utils.processStateIfFile(sqlManager.getOrgId(), mChat.id, mChat.type, message, sqlManager);
                        mMediaList.add(message);
                    }

                    sqlManager.closeDatabase();
                }

                filterResults();
                updateObserverMap();
                // Reached only on success, so a failed page does not advance the counter.
                mPage++;
            } else {
                // The server's message is shown when present, otherwise a general error.
                Snackbar.make(rvMedia, response != null && response.apiMessage != null ? response.apiMessage :
                                getString(R.string.error_general), Snackbar.LENGTH_LONG)
                        .show();
                if (mScrollListener != null) {
                    mScrollListener.loading = false;
                }
            }

            progressBar.setVisibility(View.GONE);
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        isLoading = false;
    }

    @Override
    public void onFileClick(Message message) {
        if (message != null) {
            File mFile = null;
            boolean isDownloaded;

            // A message counts as downloaded only when its stored local path exists on disk.
            // Otherwise the click starts a download.
            if (message.fileLocalPath != null && (mFile = new File(message.fileLocalPath)).exists()) {
                isDownloaded = true;
            } else {
                isDownloaded = false;
            }

            if (isDownloaded) {
                int response = Utils.openFile(getActivity(), mFile);
                // Only these two open results produce feedback; any other result is treated as
                // opened.
                if (response == Utils.ERROR_FILE_NOT_FOUND || response == Utils.ERROR_NO_SUPPORTED_APP) {
                    Snackbar.make(rvMedia,
                            response == Utils.ERROR_FILE_NOT_FOUND ? getString(R.string.error_no_file) : getString(R.string.error_no_app_found),
                            Snackbar.LENGTH_LONG)
                            .show();
                }
            } else {
                downloadFile(message);
            }
        }
    }

    @Override
    public void onImageThumbClick(Message message, DraweeController controller) {

    }

    @Override
    public void onTextMessageClick(Message message) {

    }

    @Override
    public void onSearch(String searchKeyword) {
        // The keyword is always stored. If nothing is loaded or the fragment is detached, it takes
        // effect on the next filterResults call.
        mSearchKeyword = searchKeyword;

        if (isAdded() && mMediaList.size() > 0) {
            filterResults();
        }
    }

    @Override
    public void onRefresh() {
        fetchMediaList(true);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Once bound, the download map is pulled so rows show transfers that already exist.
        mObserverService = ((ObserverService.ObserverBinder) service).getService();
        updateObserverMap();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mObserverService = null;
    }

    @Override
    public void onAppLayoutOffsetChanged(int offset) {
        // Pull-to-refresh works only when the offset is 0.
        mSwipeRefreshLayout.setEnabled(offset == 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mChatRef != null) {
            SqlManager sqlManager = SqlManager.getInstance(getActivity());
            sqlManager.openDatabase();
            // The latest id is read before the listener is attached, so children Firebase reports
            // at attach time that are at or below it are ignored.
            latestMessageId = sqlManager.getLatestMessageId(mChat.id, mChat.type);
            sqlManager.closeDatabase();

            mChatRef.addChildEventListener(mChatListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guarded on mChat rather than mChatRef, which relies on both being set together in
        // onActivityCreated.
        if (mChat != null) {
            mChatRef.removeEventListener(mChatListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaAdapter != null) {
            mMediaAdapter.removeAllListeners();
        }
        // Undoes the bindService call made in onActivityCreated.
        getActivity().unbindService(this);
    }

    /**
     * Checks one Firebase message off the UI thread. It returns false for non-files and for ids
     * already in the snapshot; otherwise it fills in the local path from the database and keeps
     * the message for onPostExecute, which puts it at the top of the list.
     */
    private class NewFileJob extends AsyncTask<Message, Void, Boolean> {
        // copied on the UI thread, where the list changes
        private ArrayList<Message> mFiles = new ArrayList<>(mMediaList);
        private Message mNewFile;

        @Override
        protected Boolean doInBackground(Message... params) {
            Message m = params[0];

            if (m.isFile()) {
                m.isPushed = 1;
                boolean doesExist = false;

                for (Message f : mFiles) {
                    if (f.id == m.id) {
                        doesExist = true;
                        break;
                    }
                }

                if (!doesExist) {
                    SqlManager sqlManager = SqlManager.getInstance(getActivity());
                    sqlManager.openDatabase();
                    // A stored local path lets onFileClick open the file directly instead of
                    // downloading it again.
                    m.fileLocalPath = sqlManager.getLocalFilePath(mChat.id, mChat.type, m.id);
                    sqlManager.closeDatabase();
                    mNewFile = m;
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (isAdded() && aBoolean) {
                mMediaList.add(0, mNewFile);
                filterResults();
            }
        }
    }
}
