/*
 * Searches the messages of one chat on the server as the user types, and shows the results in a
 * paged list. Typing schedules a delayed SearchRunnable, which runs searchMessages. That resets
 * the list and sends the first page request, and onResponse or onErrorResponse handles the reply.
 * Scrolling near the end calls loadMoreFromServer, which fetches older pages through a separate
 * pair of listeners, with mCanLoadMore and the adapter's loading flag gating it. Tapping files and
 * images opens local copies or queues downloads through the bound ObserverService. mDownloadMap,
 * which is shared with the adapter, tracks downloads by message id. Selecting messages starts an
 * action mode that copies their text to the clipboard.
 */
package com.lordalor.ui.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.interfaces.DraweeController;
import com.lordalor.R;
import com.lordalor.interfaces.OnChatItemClickListener;
import com.lordalor.models.Chat;
import com.lordalor.models.Message;
import com.lordalor.models.MessageListResponse;
import com.lordalor.models.MyCreds;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyManager;
import com.lordalor.network.VolleyRequests;
import com.lordalor.s3.ObserverService;
import com.lordalor.s3.S3Helper;
import com.lordalor.ui.adapters.ChatAdapter;
import com.lordalor.utils.EndlessRecyclerOnScrollListener;
import com.lordalor.utils.Logger;
import com.lordalor.utils.SPManager;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFEditText;
import com.lordalor.widgets.CFTextView;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends BaseActivity implements TextWatcher,
    Response.Listener<MessageListResponse>, Response.ErrorListener, ServiceConnection,
    ActionMode.Callback {

  /**
   * Debounce delay in milliseconds: a search runs only after typing has paused this long.
   */
  private static final int SEARCH_DELAY = 600;
  /**
   * With a threshold of 1, any keyword that is non-empty after trimming starts a search, and blank
   * text clears the results.
   */
  private static final int SEARCH_THRESHOLD = 1;

  @Bind(R.id.toolbar) Toolbar toolbar;
  @Bind(R.id.etSearch) CFEditText etSearch;
  @Bind(R.id.rvMessages) RecyclerView rvMessages;
  @Bind(R.id.tvNoResult) CFTextView tvNoResult;
  @Bind(R.id.progressBar) ProgressBar progressBar;
  /**
   * The most recently scheduled search; onTextChanged removes it from mSearchHandler before
   * posting a replacement, so only the last keystroke's search runs.
   */
  private SearchRunnable mSearchRunnable;
  private Handler mSearchHandler;
  private Chat mChat;
  private ObserverService mObserverService;
  private ChatAdapter mAdapter;
  private EndlessRecyclerOnScrollListener mEndlessScrollListener;
  private String mSearchKeyword;
  private ActionMode mActionMode;
  /**
   * Maps message id to transfer id. It is refilled in place by updateObserverMap, so the instance
   * handed to the adapter stays the one being updated.
   */
  private HashMap<Long, Integer> mDownloadMap = new HashMap<Long, Integer>();

  /**
   * Holds the message whose download waits on the storage permission prompt, so that
   * onRequestPermissionsResult can retry it.
   */
  private Message mPendingDownload;
  /**
   * -1 means nothing pending and 1 means a download awaits permission. This matches request code 1
   * used in downloadFile.
   */
  private int mPendingRequest = -1;
  /**
   * True only while more pages may exist. It is cleared while a page request is in flight and
   * after a short page.
   */
  private boolean mCanLoadMore = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);

    ButterKnife.bind(this);
    configureToolbar(toolbar, getString(R.string.title_search), true);

    // Without a chat extra the activity finishes at once, and initUi and the service binding are
    // skipped. onDestroy relies on this by checking mChat before touching the handler or
    // unbinding.
    mChat = getIntent().getParcelableExtra("chat");
    if (mChat != null) {
      initUi();
      bindService(new Intent(this, ObserverService.class), this, Context.BIND_AUTO_CREATE);
    } else {
      finish();
    }
  }

  private void initUi() {
    setWindowBackground(this, getWindow(),
        SPManager.getInstance(this).getChatBackgroundImagePath());

    // Handler used to delay the search until typing pauses
    mSearchHandler = new Handler();
    // The listener must be attached after mSearchHandler exists, because onTextChanged uses the
    // handler.
    etSearch.addTextChangedListener(this);

    rvMessages.setHasFixedSize(false);
    LinearLayoutManager lm = new LinearLayoutManager(this);
    rvMessages.setLayoutManager(lm);
    DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
    defaultItemAnimator.setSupportsChangeAnimations(false);
    rvMessages.setItemAnimator(defaultItemAnimator);
    // Loads further pages only when a full page came back last time (mCanLoadMore) and the adapter
    // is not already showing a load. This prevents duplicate requests while scrolling.
    mEndlessScrollListener = new EndlessRecyclerOnScrollListener(lm) {
      @Override public void onLoadMore() {
        Logger.log("mCanLoadMore: " + mCanLoadMore + "\n" + "mAdapter.isLoading: "
            + mAdapter.isLoading);
        if (mCanLoadMore && !mAdapter.isLoading) {
          loadMoreFromServer();
        }
      }
    };
    rvMessages.addOnScrollListener(mEndlessScrollListener);

    rvMessages.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).visibilityProvider(
            new FlexibleDividerDecoration.VisibilityProvider() {
              // Returns true for every position, so the decoration is built but no divider is
              // drawn.
              @Override public boolean shouldHideDivider(int i, RecyclerView recyclerView) {
                return true;
              }
            })
        .sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
          @Override public int dividerSize(int position, RecyclerView parent) {
            return mAdapter.getDividerSize(position);
          }
        })
        .build());

    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    // Thumbnails are at least 60% of the screen width, so a 1080 px wide display gives 648.
    int minThumbWidth = (int) (size.x * 0.6);

    mAdapter = new ChatAdapter(this, mChat.id, mChat.type, false, minThumbWidth) {
      // Opens the action mode on the first selection and then refreshes it. The title is the
      // selected count: selecting 3 messages shows "3". When the selection empties, the mode is
      // finished and the field is cleared, so the next selection starts a new mode.
      @Override public void onSelectionChanged() {
        int size = mAdapter.mSelectionQueMap.size();
        if (size > 0) {
          if (mActionMode == null) {
            mActionMode = startSupportActionMode(SearchActivity.this);
          } else {
            mActionMode.invalidate();
          }
          mActionMode.setTitle(String.valueOf(mAdapter.mSelectionQueMap.size()));
        } else if (mActionMode != null) {
          mActionMode.finish();
          mActionMode = null;
        }
      }
    };
    mAdapter.setOnChatItemClickListener(mOnChatItemClickListener);
    mAdapter.setDownloadMap(mDownloadMap);
    rvMessages.setAdapter(mAdapter);
  }

  private void searchMessages(String keyword) {
    // Resets paging and the list before the new query, and cancels any earlier search request
    // still in flight, so stale results cannot be mixed in.
    clearSearch();
    mSearchKeyword = keyword;
    mAdapter.setSearchKeyword(keyword);
    MyCreds creds = MyCreds.getInstance(this);

    if (creds != null) {
      String requestUrl;

      // Groups and one-to-one contacts use different endpoints. Both ask for the first 25 matches
      // starting at 0.
      if (mChat.type == Chat.GROUP) {
        requestUrl = ApiRequests.groupMessageListRequest(creds.mOrgName, creds.mTokenId,
            creds.mUserId, mChat.id, creds.mOrgRole, keyword, 0, 25);
      } else {
        requestUrl = ApiRequests.contactMessageListRequest(creds.mOrgName, creds.mTokenId,
            creds.mUserId, mChat.id, creds.mOrgRole, keyword, 0, 25);
      }

      // No request is sent when no URL could be built, and the progress bar shown by clearSearch
      // then stays visible.
      if (requestUrl != null) {
        VolleyRequests.getInstance(this)
            .requestChatMessageList(requestUrl, mChat.type, true, this, this);
      }
    }
  }

  /**
   * Fetches the 25 messages older than the oldest one already listed, filtered by the same
   * keyword, so each page continues where the last stopped.
   */
  private void loadMoreFromServer() {
    MyCreds creds = MyCreds.getInstance(this);

    if (creds != null) {
      // Cleared before the request so further scroll callbacks do not trigger a second load.
      // Either listener below sets it again.
      mCanLoadMore = false;

      mAdapter.toggleLoadMore(true);
      long oldMessageId = mAdapter.getOldestMessageId();
      String requestUrl;

      if (mChat.type == Chat.GROUP) {
        requestUrl =
            ApiRequests.groupMessageListRequest(creds.mOrgName, creds.mTokenId, creds.mUserId,
                mChat.id, creds.mOrgRole, mSearchKeyword, oldMessageId, 25);
      } else {
        requestUrl =
            ApiRequests.contactMessageListRequest(creds.mOrgName, creds.mTokenId, creds.mUserId,
                mChat.id, creds.mOrgRole, mSearchKeyword, oldMessageId, 25);
      }

      VolleyRequests.getInstance(this)
          .requestPreviousChatMessageList(requestUrl, mChat.type, loadMoreResponseListener,
              loadMoreErrorListener);
    }
  }

  /**
   * Puts the screen into a "searching" state: empty list, paging re-enabled, scroll listener
   * reset, in-flight search requests cancelled, progress shown and the no-result text hidden.
   */
  private void clearSearch() {
    mAdapter.clearData();
    mCanLoadMore = true;
    mEndlessScrollListener.reset();
    mAdapter.isLoading = false;

    VolleyManager.getInstance(this).cancelPendingRequests("search_messages");
    progressBar.setVisibility(View.VISIBLE);
    tvNoResult.setVisibility(View.INVISIBLE);
  }

  private OnChatItemClickListener mOnChatItemClickListener = new OnChatItemClickListener() {
    // Opens the file if its local path exists on disk and reports a missing file or a missing
    // viewer app in a snackbar. Otherwise it starts a download.
    @Override public void onFileClick(Message message) {
      if (message != null) {
        File mFile = null;
        boolean isDownloaded = false;
        // Check if file already present on local storage
        if (message.fileLocalPath != null) {
          mFile = new File(message.fileLocalPath);
          isDownloaded = mFile.exists();
        }

        if (isDownloaded) {
          int response = Utils.openFile(SearchActivity.this, mFile);
          if (response == Utils.ERROR_FILE_NOT_FOUND || response == Utils.ERROR_NO_SUPPORTED_APP) {
            Snackbar.make(rvMessages,
                response == Utils.ERROR_FILE_NOT_FOUND ? getString(R.string.error_no_file) : getString(R.string.error_no_app_found),
                Snackbar.LENGTH_LONG).show();
          }
        } else {
          downloadFile(message);
        }
      }
    }

    @Override public void onTextMessageClick(Message message) {

    }

    // For an image not yet on disk, a tap toggles the transfer. A live transfer (found and neither
    // cancelled nor failed) is cancelled if its state allows it, and a missing, cancelled or
    // failed one is started again.
    @Override public void onImageThumbClick(Message message, DraweeController controller) {
      // Get observer id for message from Map
      int downloadId = 0;

      if (message != null) {
        File mFile = null;
        boolean isDownloaded = false;
        // Check if file already present on local storage
        if (message.fileLocalPath != null) {
          mFile = new File(message.fileLocalPath);
          isDownloaded = mFile.exists();
        }
        if (isDownloaded) {
          int response = Utils.openFile(SearchActivity.this, mFile);
          if (response == Utils.ERROR_FILE_NOT_FOUND || response == Utils.ERROR_NO_SUPPORTED_APP) {
            Snackbar.make(rvMessages,
                response == Utils.ERROR_FILE_NOT_FOUND ? getString(R.string.error_no_file) : getString(R.string.error_no_app_found),
                Snackbar.LENGTH_LONG).show();
          }
        } else {
          if (mDownloadMap.containsKey(message.id)) {
            downloadId = mDownloadMap.get(message.id);
          }
          // A value of 0 means the map holds no transfer for this message, so the download starts
          // fresh.
          if (downloadId > 0) {
            TransferObserver observer =
                S3Helper.getInstance().getTransferUtility(SearchActivity.this).getTransferById(downloadId);
            TransferState state = observer != null ? observer.getState() : null;
            if (observer != null
                && state != TransferState.CANCELED
                && state != TransferState.FAILED) {
              if (Utils.isTransferEligibleForCancel(message.downloadState)) {
                S3Helper.getInstance().getTransferUtility(SearchActivity.this).cancel(downloadId);
              }
            } else {
              downloadFile(message);
            }
          } else {
            downloadFile(message);
          }
        }
      }
    }
  };

  private Response.Listener<MessageListResponse> loadMoreResponseListener =
      new Response.Listener<MessageListResponse>() {
        // Hides the loading row first so it is removed whatever the outcome. A failed or
        // empty-bodied response leaves mCanLoadMore false, which stops further paging.
        @Override public void onResponse(MessageListResponse response) {
          mAdapter.toggleLoadMore(false);
          if (response != null && response.isSuccess() && response.messageList != null) {
            // Messages fetched from server are marked as pushed and read
            for (Message m : response.messageList) {
              m.isPushed = 1;
              m.isRead = 1;
            }
            mAdapter.appendNewPage(response.messageList);
            // A full page suggests more exist: 25 messages re-enables paging, while 12 ends it.
            mCanLoadMore = response.messageList.size() >= 25;
          }
        }
      };

  private Response.ErrorListener loadMoreErrorListener = new Response.ErrorListener() {
    @Override public void onErrorResponse(VolleyError error) {
      mAdapter.toggleLoadMore(false);
      // Re-enables paging after a failure so the next scroll can retry the same page.
      mCanLoadMore = true;
    }
  };

  /**
   * Queues a download through the service when storage permission is held. Without permission it
   * stores the message and asks for permission.
   */
  private void downloadFile(Message message) {
    // A download is skipped silently if the service is not yet connected or the message already
    // has an entry in mDownloadMap.
    if (Utils.hasReadWritePermission(this)) {
      mPendingRequest = -1;
      mPendingDownload = null;
      // Check if observerService is already initialized and download is not in progress
      if (mObserverService != null && !mDownloadMap.containsKey(message.id)) {
        // Start downloading this file
        int downloadId = mObserverService.addDownloadToQueue(message, mChat.id, mChat.type);
        // Add this download instance to adapter for keeping it in list
        mAdapter.addNewDownloadObserver(message, downloadId);
      }
    } else {
      mPendingRequest = 1;
      mPendingDownload = message;
      // Request storage permission
      ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE
      }, 1);
    }
  }

  /**
   * Copies the service's current transfers for this chat into mDownloadMap so that progress and
   * cancel taps match downloads started elsewhere. This runs after connecting and after each
   * first-page result.
   */
  private void updateObserverMap() {
    if (mObserverService != null && mChat != null) {
      HashMap<Long, Integer> dMap =
          mObserverService.getDownloadMapForChat(mChat.id, mChat.type);
      mDownloadMap.clear();
      if (dMap != null) {
        mDownloadMap.putAll(dMap);
      }
      if (mAdapter != null) {
        mAdapter.setDownloadMap(mDownloadMap);
      }
    }
  }

  @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    mode.getMenuInflater().inflate(R.menu.menu_search, menu);
    return true;
  }

  /**
   * Returning false reports that the menu was not changed on invalidate.
   */
  @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return false;
  }

  /**
   * Every menu item copies the selected messages. One message is copied as its plain text, and
   * several are joined by Utils.formatMultipleMessages. The selection is then cleared.
   */
  @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    boolean handled = false;

    if (mAdapter != null) {
      ArrayList<Message> messages = mAdapter.getSelectedMessages();
      int size = messages.size();

      if (size == 1) {
        Utils.copyTextToClipboard(this, messages.get(0).simpleMessage);
        Toast.makeText(this, getString(R.string.label_message_copied), Toast.LENGTH_SHORT).show();
      } else {
        String formattedMessage = Utils.formatMultipleMessages(messages);
        if (formattedMessage != null) {
          Utils.copyTextToClipboard(this, formattedMessage);
          Toast.makeText(this, getString(R.string.label_multiple_message_copied, size),
              Toast.LENGTH_SHORT).show();
        }
      }
      // Clear selection upon action item click
      mAdapter.clearSelection(true);
      handled = true;
    }

    return handled;
  }

  @Override public void onDestroyActionMode(ActionMode mode) {
    if (mAdapter != null) {
      // Clear selection while exiting action mode
      mAdapter.clearSelection(false);
    }

    mActionMode = null;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        handled = true;
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  /**
   * Retries the stored download only when the permission was granted and a download is pending. A
   * denial drops the pending message and shows a toast.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (mPendingRequest == 1) {
          downloadFile(mPendingDownload);
        }
      } else {
        mPendingDownload = null;
        mPendingRequest = -1;
        Toast.makeText(this, getString(R.string.error_storage_permission_denied), Toast.LENGTH_LONG)
            .show();
      }
    }
  }

  // Volley Response Handler
  @Override public void onErrorResponse(VolleyError error) {
    // clearSearch shows the progress bar, so it is hidden again straight after.
    clearSearch();
    progressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Handles the first page of a search. An empty list shows the no-result text. Otherwise the
   * messages are marked pushed and read, paging is enabled when 25 or more arrived, and the
   * download map is refreshed so rows for downloads already running can show their state.
   */
  @Override public void onResponse(MessageListResponse response) {
    if (response != null && response.isSuccess()) {
      // A successful response with a null message list is treated the same as zero results.
      int size = response.messageList != null ? response.messageList.size() : 0;

      if (size == 0) {
        // No results found
        tvNoResult.setVisibility(View.VISIBLE);
        mAdapter.clearData();
      } else {
        Toast.makeText(this, response.messageList.size() + " records found", Toast.LENGTH_SHORT)
            .show();
        tvNoResult.setVisibility(View.INVISIBLE);
        // Messages fetched from server are marked as pushed and read
        for (Message m : response.messageList) {
          m.isPushed = 1;
          m.isRead = 1;
        }
        mCanLoadMore = size >= 25;
        mAdapter.appendNewPage(response.messageList);
        // Sync download map with the observer service
        updateObserverMap();
      }
      progressBar.setVisibility(View.INVISIBLE);
    } else {
      // An unsuccessful response resets the list just as a network error does.
      clearSearch();
      progressBar.setVisibility(View.INVISIBLE);
    }
  }

  // ServiceConnection interface implementation
  @Override public void onServiceConnected(ComponentName name, IBinder service) {
    // The binder is cast to ObserverService.ObserverBinder to reach the service instance.
    mObserverService = ((ObserverService.ObserverBinder) service).getService();
    // Update download observer map for this chat
    updateObserverMap();
  }

  @Override public void onServiceDisconnected(ComponentName name) {
    mObserverService = null;
  }

  /**
   * Both the callback removal and unbindService run only when onCreate bound the service and
   * created the handler.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (mChat != null) {
      mSearchHandler.removeCallbacks(mSearchRunnable);
      unbindService(this);
    }
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  /**
   * Any text change cancels the scheduled search. Non-blank text schedules a new one after
   * SEARCH_DELAY. Blank text also cancels the running request and empties the list.
   */
  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    // The text is trimmed, so input made only of spaces counts as blank.
    String keyword = s != null ? s.toString().trim() : "";
    if (keyword.length() >= SEARCH_THRESHOLD) {
      // Removing any pending search callbacks
      mSearchHandler.removeCallbacks(mSearchRunnable);
      // Start this task as a new delayed runnable
      mSearchRunnable = new SearchRunnable(keyword);
      mSearchHandler.postDelayed(mSearchRunnable, SEARCH_DELAY);
    } else {
      mSearchHandler.removeCallbacks(mSearchRunnable);
      VolleyManager.getInstance(this).cancelPendingRequests("search_messages");
      mAdapter.clearData();
      progressBar.setVisibility(View.INVISIBLE);
      tvNoResult.setVisibility(View.INVISIBLE);
    }
  }

  @Override public void afterTextChanged(Editable s) {

  }

  /**
   * Keeps the keyword as it was when the search was scheduled, so later typing cannot change a
   * search that is already queued.
   */
  private class SearchRunnable implements Runnable {
    private String keyword;

    public SearchRunnable(String keyword) {
      this.keyword = keyword;
    }

    @Override public void run() {
      searchMessages(keyword);
    }
  }

  /**
   * The first back press clears the search box, and that clears the results through onTextChanged.
   * The activity closes only when the box is already empty.
   */
  @Override public void onBackPressed() {
    if (!TextUtils.isEmpty(etSearch.getText())) {
      etSearch.setText("");
    } else {
      super.onBackPressed();
    }
  }
}
