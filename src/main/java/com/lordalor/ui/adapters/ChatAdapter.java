/*
 * Feeds a RecyclerView with a chat's rows from one mixed list, mDataList, which holds Message
 * objects, date-section strings and at most one LoadMoreDS marker. getItemViewType picks one of
 * eleven row kinds from the item's class and from the message's sender, deleted, file, image and
 * pushed flags, and onBindViewHolder fills the matching holder. New messages enter at index 0
 * through appendNewMessage and updatePushedMessage, while appendNewPage adds older pages at the
 * end with date strings between day groups, and mPushedIdList holds the server ids already shown
 * so repeats are skipped. File and image rows follow S3 transfers: mDownloadMap links message ids
 * to transfer ids, and DownloadTransferListener writes state and progress into the Message, then
 * refreshes rows. Long presses and taps in the holders toggle a selection kept in
 * mSelectionQueMap, and user actions reach outside code through OnChatItemClickListener and empty
 * hook methods that callers override.
 */
package com.lordalor.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.interfaces.OnChatItemClickListener;
import com.lordalor.interfaces.OnMentionClickListener;
import com.lordalor.models.Chat;
import com.lordalor.models.LoadMoreDS;
import com.lordalor.models.Message;
import com.lordalor.models.MyCreds;
import com.lordalor.s3.S3Helper;
import com.lordalor.utils.CustomTypefaceSpan;
import com.lordalor.utils.Logger;
import com.lordalor.utils.TypefaceCache;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Adapter class for user{org} and group{org} chat
 *
 */

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnMentionClickListener {

    /**
     * Row kinds returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder. The values must stay distinct, and a new kind needs a case in all three
     * methods, or onCreateViewHolder returns a null holder for it.
     */
    private final static int SENT_TEXT_MSG = 1;
    private final static int RECEIVED_TEXT_MSG = 2;
    private final static int DATE_SECTION = 3;
    private final static int DELETED_SENT_MSG = 4;
    private final static int DELETED_RECEIVED_MSG = 5;
    private final static int SENT_FILE_MSG = 6;
    private final static int SENT_IMAGE_MSG = 7;
    private final static int RECEIVED_FILE_MSG = 8;
    private final static int RECEIVED_IMAGE_MSG = 9;
    private final static int LOAD_MORE = 10;
    /**
     * Used for the current user's own non-file messages whose isPushed() is false. The retry
     * button in that row appears only when isPushed equals -1, the value updateMessageAsFailed
     * writes.
     */
    private final static int MESSAGE_SENDING_FAILED = 11;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Index 0 holds the newest row: appendNewMessage inserts there and pages are added at the end.
     * In reverse layout each date string comes after the messages of its day. Any item that is
     * neither a Message nor a LoadMoreDS is treated as a date section and cast to String when
     * bound.
     */
    private ArrayList<Object> mDataList = new ArrayList<>();
    /**
     * Date label of the newest section. appendNewMessage compares a new message's section date
     * with it to decide whether a new label is needed, and removeMessage recomputes it as the
     * first String found from index 0.
     */
    private String mLastSection;
    /**
     * Together with mOrgId and mChatType, this builds the S3 thumbnail URL for image rows that
     * have no local file.
     */
    private long mChatId;
    /**
     * Compared with Chat.GROUP to pick the thumbnail URL helper, and with Chat.CONTACT in the
     * received holders to hide the sender name and user name.
     */
    private int mChatType;
    private long mUserId;
    private long mOrgId;
    private OnChatItemClickListener mOnChatItemClickListener;
    /**
     * Chooses the paging strategy in appendNewPage: appendDateSections when true,
     * appendNormalDateSections when false.
     */
    private boolean mIsReverseLayout = true;
    /**
     * Width given to the thumbnail layout params of every image row when its holder is built.
     */
    private int mMinThumbWidth;
    /**
     * Number of selected file messages. performSelection raises and lowers it, it returns to 0
     * whenever the selection empties or is cleared, and doesSelectionContainsFiles tests it
     * against 0.
     */
    private int mFileSelectionCounter = 0;

    /**
     * Mirrors the last argument passed to toggleLoadMore, and clearData sets it back to false.
     */
    public boolean isLoading;
    /*
    * To keep track of pushed dataList ids
    * */
    private List<Long> mPushedIdList = new ArrayList<>();
    /*
    * Map containing messageIds and their corresponding downloadIds.
    * Used to attach the TransferObservers back.
    * */
    private HashMap<Long, Integer> mDownloadMap = new HashMap<>();
    /*
    * To keep track of existing TransferObservers
    * */
    private List<TransferObserver> observers = new ArrayList<>();

    /**
     * Labels read once from resources so binding does not fetch strings for every row.
     */
    private String mDeletedMessageLabel;
    private String mDownloadLabel;
    private String mOpenLabel;
    private String mDownloadCompleteLabel;
    private String mDownloadFailedLabel;
    private String mDownloadCanceledLabel;

    /**
     * Shared by all image rows as the thumbnail's controller overlay: the tinted drawable while
     * the image is not local or still downloading, the transparent one once it is done.
     */
    private ColorDrawable mOverlayDrawable;
    private ColorDrawable mXparentDrawable;

    /**
     * Item lists for showActionDialog. OnActionClickListener reads the tapped index as 0 copy, or
     * delete for one's own file, 1 edit and 2 delete, so the order of each array must match.
     */
    private String[] mActionsUnrestricted;
    private String[] mActionsRestricted;
    private String[] mActionsMediaUnrestricted;

    /**
     * Italic "(Edited)" text placed before the time in text rows whose updated timestamp differs
     * from created.
     */
    private SpannableString editedTag;

    /**
     * The marker now in mDataList, kept so toggleLoadMore can remove exactly this object.
     */
    private LoadMoreDS mLoadMore;
    /**
     * Passed to Utils.getLinkedString by formatMessage for every text row. It is reset in
     * clearData and takes effect only on rows bound after it changes.
     */
    private String mSearchKeyword;

    /**
     * Key is a selected message id and the value tells whether the current user sent it. Rows test
     * only the keys, to set their activated state.
     */
    public HashMap<Long, Boolean> mSelectionQueMap;
    /**
     * While true, taps toggle selection instead of opening files or images, and long presses no
     * longer start a selection. The first selection sets it and an empty selection clears it.
     */
    private boolean mIsSelectionMode;

    /**
     * The context is kept for inflation, dialogs, popups and the S3 transfer utility. chatType
     * must match Chat.GROUP or Chat.CONTACT for names and thumbnails to behave as expected.
     */
    public ChatAdapter(Context context, long chatId, int chatType, boolean isReverseLayout, int minThumbWidth) {
        mSearchKeyword = null;
        mIsSelectionMode = false;
        mSelectionQueMap = new HashMap<>();
        // initialize members
        this.mContext = context;
        this.mChatId = chatId;
        this.mChatType = chatType;
        this.mIsReverseLayout = isReverseLayout;
        this.mMinThumbWidth = minThumbWidth;
        this.mLayoutInflater = LayoutInflater.from(context);
        // fetch credentials
        SqlManager sql = SqlManager.getInstance(context);
        // The credentials are read between openDatabase and closeDatabase.
        sql.openDatabase();
        MyCreds myCreds = MyCreds.getInstance(mContext);
        // mUserId is compared with each message's senderUserId to split rows into sent and
        // received, and mOrgId goes into the S3 thumbnail URLs.
        mUserId = myCreds.mUserId;
        mOrgId = myCreds.mOrgId;
        sql.closeDatabase();
        // initialize the labels
        mDeletedMessageLabel = context.getString(R.string.label_message_deleted);
        mDownloadLabel = context.getString(R.string.label_tap_to_download);
        mOpenLabel = context.getString(R.string.label_tap_to_open);
        mDownloadCompleteLabel = context.getString(R.string.label_download_complete);
        mDownloadFailedLabel = context.getString(R.string.label_download_failed);
        mDownloadCanceledLabel = context.getString(R.string.label_download_canceled);

        // The order inside each array is tied to the indexes handled in
        // OnActionClickListener.onClick.
        mActionsRestricted  = mContext.getResources().getStringArray(R.array.action_message_restricted);
        mActionsUnrestricted = mContext.getResources().getStringArray(R.array.action_message_unrestricted);
        mActionsMediaUnrestricted = mContext.getResources().getStringArray(R.array.action_media_unrestricted);
        // initialize the edited tag for editing messages
        editedTag = new SpannableString("(Edited)");
        Typeface font = TypefaceCache.fetchTypeface(context, context.getString(R.string.roboto_italic));
        // The span covers the whole tag, from 0 to its length, so all of "(Edited)" is drawn in
        // the cached italic typeface.
        editedTag.setSpan(new CustomTypefaceSpan(font), 0, editedTag.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // initialize thumb overlayBg drawables
        mOverlayDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.thumb_overlay_color));
        mXparentDrawable = new ColorDrawable(Color.TRANSPARENT);
    }

    /**
     * May be null. Every holder checks it before calling it, and a null listener makes file and
     * image taps do nothing.
     */
    public void setOnChatItemClickListener(OnChatItemClickListener listener) {
        mOnChatItemClickListener = listener;
    }

    /**
     * Method used to attach the TransferObservers
     */
    private void attachDownloadListeners() {
        // Called from setDownloadMap. Old listeners are detached first so no stale listener keeps
        // updating a Message. Then each message in the list whose id appears in mDownloadMap is
        // matched to its live transfer: its state and progress are copied in, a new listener is
        // attached, and the observer is recorded. Only messages in mDataList at call time are
        // covered, so the data should be loaded before the map is set.
        if (mDataList != null) {
            for(TransferObserver o: observers) {
                // clean the previous transfer listeners
                o.cleanTransferListener();
            }
            // clear the array list
            observers.clear();
            // now set new transfer listeners
            TransferUtility t = S3Helper.getInstance().getTransferUtility(mContext);
            // Non-Message rows, date strings and the load-more marker, are skipped.
            for (Object obj : mDataList) {
                if (obj instanceof Message) {
                    Message message = (Message) obj;
                    if (mDownloadMap.containsKey(message.id)) {
                        int downloadId = mDownloadMap.get(message.id);
                        // getTransferById returns null for a transfer id the utility no longer
                        // knows, and the map entry is then dropped below.
                        TransferObserver observer = t.getTransferById(downloadId);
                        if (observer != null) {
                            // assign properties from the transfer observer to message
                            long total = observer.getBytesTotal();
                            long progress = observer.getBytesTransferred();
                            // Percentage from bytes, for example 250 of 1000 bytes gives 250 *
                            // (100 / 1000.0) = 25. With a total and a transferred count of 0 the
                            // product is NaN, and the int cast gives 0.
                            message.downloadProgress = (int) (progress * (100 / (double) total));
                            // Copying the state lets the next bind show the transfer as it is now,
                            // before the listener's first callback.
                            message.downloadState = observer.getState();
                            // create a listener instance
                            DownloadTransferListener downloadTransferListener = new DownloadTransferListener(message, observer);
                            // set the listener
                            observer.setTransferListener(downloadTransferListener);
                            // add  the observers array, preferably to be used for removal
                            observers.add(observer);
                        } else {
                            // remove the entry if download is non existent
                            mDownloadMap.remove(message.id);
                        }
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a viewType without a case. getItemViewType returns only the eleven
        // constants, so each of them has a layout here.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case SENT_TEXT_MSG: {
                View v = mLayoutInflater.inflate(R.layout.row_chat_sent_simple_text, parent, false);
                holder = new SentTextMessageViewHolder(v);
            }
            break;

            case RECEIVED_TEXT_MSG: {
                View v = mLayoutInflater.inflate(R.layout.row_chat_receive_simple_text, parent, false);
                holder = new ReceivedTextMessageViewHolder(v);
            }
            break;

            case DATE_SECTION: {
                View v = mLayoutInflater.inflate(R.layout.row_date_section, parent, false);
                holder = new DateSectionViewHolder(v);
            }
            break;

            case DELETED_SENT_MSG: {
                View v = mLayoutInflater.inflate(R.layout.row_chat_sent_deleted, parent, false);
                holder = new SentDeletedMessageViewHolder(v);
            } break;

            case DELETED_RECEIVED_MSG: {
                View v = mLayoutInflater.inflate(R.layout.row_chat_receive_deleted, parent, false);
                holder = new ReceivedDeletedMessageViewHolder(v);
            } break;

            case SENT_FILE_MSG: {
                View v = mLayoutInflater.inflate(R.layout.row_chat_sent_file, parent, false);
                holder = new SentFileMessageViewHolder(v);
            } break;

            case SENT_IMAGE_MSG: {
                View v = mLayoutInflater.inflate(R.layout.row_chat_sent_image, parent, false);
                holder = new SentImageMessageViewHolder(v);
            } break;

            case RECEIVED_FILE_MSG: {
                View v = mLayoutInflater.inflate(R.layout.row_chat_received_file, parent, false);
                holder = new ReceivedFileMessageViewHolder(v);
            } break;

            case RECEIVED_IMAGE_MSG: {
                View v = mLayoutInflater.inflate(R.layout.row_chat_received_image, parent, false);
                holder = new ReceivedImageMessageViewHolder(v);
            } break;

            case LOAD_MORE: {
                View v = mLayoutInflater.inflate(R.layout.layout_load_more, parent, false);
                holder = new LoadMoreViewHolder(v);
            } break;

            // The last case needs no break, because the switch ends here.
            case MESSAGE_SENDING_FAILED: {
                View v = mLayoutInflater.inflate(R.layout.row_chat_sent_text_pending, parent, false);
                holder = new SendingFailedViewHolder(v);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's view type is the one getItemViewType gave this position when it was created
        // or rebound, so every branch can cast mDataList.get(position) to the class that method
        // matched.
        final int viewType = holder.getItemViewType();
        switch (viewType) {

            case SENT_TEXT_MSG: {
                Message singleMessage = (Message) mDataList.get(position);
                // A message counts as edited only when both timestamps exist and their strings
                // differ. A null on either side shows no tag.
                boolean isEdited = singleMessage.created != null && singleMessage.updated != null && !singleMessage.created.equals(singleMessage.updated);
                String time = Utils.convertFromServerToLocalTime(singleMessage.created);
                SentTextMessageViewHolder cell = (SentTextMessageViewHolder) holder;

                cell.tvMessage.setText(formatMessage(singleMessage.message, isEdited));
                // When the time cannot be converted the date line is blank, and the edited tag is
                // left out as well.
                cell.tvDate.setText(time != null ? (isEdited ? TextUtils.concat(editedTag, " ", time) : time)  : "");
                // set the message color depending upon pushed or not
                cell.tvMessage.setAlpha(singleMessage.isPushed() ? 1f : 0.5f);
                // Recycled views keep old state, so the activated flag is set on every bind, true
                // or false. Otherwise a reused view would keep a previous row's selection look.
                cell.flContainer.setActivated(mSelectionQueMap.containsKey(singleMessage.id));
            }
            break;

            case RECEIVED_TEXT_MSG: {
                Message singleMessage = (Message) mDataList.get(position);
                boolean isEdited = singleMessage.created != null && singleMessage.updated != null && !singleMessage.created.equals(singleMessage.updated);
                String time = Utils.convertFromServerToLocalTime(singleMessage.created);
                ReceivedTextMessageViewHolder cell = (ReceivedTextMessageViewHolder) holder;

                // A null name or user name becomes blank text. In contact chats both views are
                // already hidden by the holder's constructor.
                cell.tvName.setText(singleMessage.getFullName() != null ? singleMessage.getFullName() : "");
                cell.tvUserName.setText(singleMessage.senderUserName != null ? "@" + singleMessage.senderUserName : "");

                cell.tvMessage.setText(formatMessage(singleMessage.message, isEdited));

                cell.tvDate.setText(time != null ? (isEdited ? TextUtils.concat(editedTag, " ", time) : time) : "");
                cell.flContainer.setActivated(mSelectionQueMap.containsKey(singleMessage.id));
            }
            break;

            case DATE_SECTION: {
                // The item is cast to String, so date sections must be stored as strings.
                String date = (String) mDataList.get(position);
                DateSectionViewHolder cell = (DateSectionViewHolder) holder;

                cell.tvDate.setText(date != null ? date : "");
            }
            break;

            case DELETED_SENT_MSG: {
                Message singleMessage = (Message) mDataList.get(position);
                String time = Utils.convertFromServerToLocalTime(singleMessage.created);
                SentDeletedMessageViewHolder cell = (SentDeletedMessageViewHolder) holder;

                // The deleted label goes through formatMessage too, so it gets the same spacing
                // and link handling as normal text, though not the edited tag.
                cell.tvMessage.setText(formatMessage(mDeletedMessageLabel, false));
                cell.tvDate.setText(time != null ? time : "");
            } break;

            case DELETED_RECEIVED_MSG: {
                Message singleMessage = (Message) mDataList.get(position);
                String time = Utils.convertFromServerToLocalTime(singleMessage.created);
                ReceivedDeletedMessageViewHolder cell = (ReceivedDeletedMessageViewHolder) holder;

                cell.tvName.setText(singleMessage.getFullName() != null ? singleMessage.getFullName() : "");
                cell.tvUserName.setText(singleMessage.senderUserName != null ? "@" + singleMessage.senderUserName : "");
                cell.tvMessage.setText(formatMessage(mDeletedMessageLabel, false));
                cell.tvDate.setText(time != null ? time : "");
            } break;

            case SENT_FILE_MSG: {
                Message m = (Message) mDataList.get(position);
                String time = Utils.convertFromServerToLocalTime(m.created);
                SentFileMessageViewHolder cell = (SentFileMessageViewHolder) holder;

                // For file rows the message text holds the file name. The same value picks the
                // icon here and decides image or file in getItemViewType.
                cell.tvMessage.setText(m.message != null ? m.message.trim() : "");
                cell.tvDate.setText(time != null ? time : "");
                cell.tvFileSize.setText(Utils.getFormattedSize(m.fileSize));
                // A starting label that the download-state block below sets again for the
                // null-state case and for every terminal state.
                cell.tvStatus.setText(m.fileLocalPath != null ? mOpenLabel : mDownloadLabel);
                cell.ivFileIcon.setImageResource(Utils.getFileIconResource(m.message));
                cell.flContainer.setActivated(mSelectionQueMap.containsKey(m.id));

                // Waiting, paused and resumed-waiting states show a spinning bar. IN_PROGRESS
                // shows a filled bar using downloadProgress (0 to 100). Completed, canceled and
                // failed show a text label. A null state means no transfer is known, so the label
                // offers to open a local file or to download.
                if (m.downloadState != null) {
                    switch (m.downloadState) {
                        case WAITING:
                        case WAITING_FOR_NETWORK:
                        case RESUMED_WAITING:
                        case PAUSED:
                            cell.tvStatus.setVisibility(View.GONE);
                            cell.progressBar.setVisibility(View.VISIBLE);
                            cell.progressBar.setIndeterminate(true);
                            break;
                        case IN_PROGRESS:
                            cell.tvStatus.setVisibility(View.GONE);
                            cell.progressBar.setVisibility(View.VISIBLE);
                            cell.progressBar.setIndeterminate(false);
                            cell.progressBar.setProgress(m.downloadProgress);
                            break;
                        case COMPLETED:
                            cell.tvStatus.setVisibility(View.VISIBLE);
                            cell.progressBar.setVisibility(View.GONE);
                            cell.tvStatus.setText(mDownloadCompleteLabel);
                            break;
                        case CANCELED:
                            cell.tvStatus.setVisibility(View.VISIBLE);
                            cell.progressBar.setVisibility(View.GONE);
                            cell.tvStatus.setText(mDownloadCanceledLabel);
                            break;
                        case FAILED:
                            cell.tvStatus.setVisibility(View.VISIBLE);
                            cell.progressBar.setVisibility(View.GONE);
                            cell.tvStatus.setText(mDownloadFailedLabel);
                            break;
                        // Any other TransferState is shown like a waiting download.
                        default:
                            cell.tvStatus.setVisibility(View.GONE);
                            cell.progressBar.setVisibility(View.VISIBLE);
                            cell.progressBar.setIndeterminate(true);
                    }
                } else {
                    cell.tvStatus.setVisibility(View.VISIBLE);
                    cell.progressBar.setVisibility(View.GONE);
                    cell.tvStatus.setText(m.fileLocalPath != null ? mOpenLabel : mDownloadLabel);
                }
            } break;

            case SENT_IMAGE_MSG: {
                SentImageMessageViewHolder cell = (SentImageMessageViewHolder) holder;
                final Message m = (Message) mDataList.get(position);
                String thumbUrl;
                Uri sThumbUri;
                // A downloaded image loads from its local file. Otherwise the thumbnail URL is
                // built from the org, chat and file name, with a group or contact path chosen by
                // mChatType.
                if (m.fileLocalPath != null) {
                    thumbUrl = null;
                    sThumbUri = Uri.fromFile(new File(m.fileLocalPath));
                } else {
                    thumbUrl = mChatType == Chat.GROUP ? S3Helper.getFormattedGroupFileThumbUrl(mOrgId, mChatId, m.message) :
                                    S3Helper.getFormattedContactFileThumbUrl(mOrgId, mChatId, m.message);
                    sThumbUri = thumbUrl != null ? Uri.parse(thumbUrl) : null;
                }

                // Asks Fresco to decode the preview frame of an animated image, so the thumbnail
                // stays still.
                ImageDecodeOptions decodeOptions = ImageDecodeOptions.newBuilder()
                        .setDecodePreviewFrame(true)
                        .build();

                ImageRequest animatedThumbRequest = ImageRequestBuilder
                        .newBuilderWithSource(sThumbUri)
                        .setImageDecodeOptions(decodeOptions)
                        .build();
                DraweeController controller = Fresco
                        .newDraweeControllerBuilder()
                        .setImageRequest(animatedThumbRequest)
                        .setOldController(cell.ivThumb.getController())
                        .build();
                cell.ivThumb.setController(controller);
                cell.flContainer.setActivated(mSelectionQueMap.containsKey(m.id));

                // The overlay layout rlOverlay holds the action button and both progress bars, and
                // it is hidden only when the image is complete or already local. The action icon
                // shows retry after a failure or cancel, cancel while pending or in progress, and
                // download when nothing has started.
                if (m.downloadState != null) {
                    switch (m.downloadState) {
                        case COMPLETED:
                            // download is complete, hide the indicator and overlay
                            cell.ivThumb.getHierarchy().setControllerOverlay(mXparentDrawable);
                            cell.rlOverlay.setVisibility(View.GONE);
                            break;

                        case FAILED:
                        case CANCELED:
                            // download failed, show button others and retry button
                            cell.ivThumb.getHierarchy().setControllerOverlay(mOverlayDrawable);
                            cell.rlOverlay.setVisibility(View.VISIBLE);
                            cell.pbIndeterminate.setVisibility(View.GONE);
                            cell.ivAction.setImageResource(R.drawable.btn_retry_download_image);
                            cell.progressBar.setProgress(0);
                            break;

                        case PAUSED:
                        case WAITING:
                        case RESUMED_WAITING:
                        case WAITING_FOR_NETWORK:
                            // download pending, show indeterminate and others
                            cell.ivThumb.getHierarchy().setControllerOverlay(mOverlayDrawable);
                            cell.rlOverlay.setVisibility(View.VISIBLE);
                            cell.pbIndeterminate.setVisibility(View.VISIBLE);
                            cell.ivAction.setImageResource(R.drawable.btn_cancel_download_image);
                            cell.progressBar.setProgress(0);
                            break;

                        case IN_PROGRESS:
                            // download in progress, show the progress and others
                            if (m.downloadProgress == 100 || m.downloadState == TransferState.COMPLETED) {
                                cell.rlOverlay.setVisibility(View.GONE);
                                cell.ivThumb.getHierarchy().setControllerOverlay(mXparentDrawable);
                            } else {
                                cell.rlOverlay.setVisibility(View.VISIBLE);
                                cell.ivThumb.getHierarchy().setControllerOverlay(mOverlayDrawable);
                                cell.pbIndeterminate.setVisibility(View.GONE);
                                cell.ivAction.setImageResource(R.drawable.btn_cancel_download_image);
                                cell.progressBar.setProgress(m.downloadProgress);
                            }
                            break;

                        default:
                            // assume that download is not started yet, show download btn and others
                            cell.ivThumb.getHierarchy().setControllerOverlay(m.fileLocalPath != null ? mXparentDrawable : mOverlayDrawable);
                            cell.rlOverlay.setVisibility(m.fileLocalPath != null ? View.GONE : View.VISIBLE);
                            cell.ivAction.setImageResource(R.drawable.btn_download_image);
                            cell.pbIndeterminate.setVisibility(View.GONE);
                            cell.progressBar.setProgress(0);
                            break;
                    }
                } else {
                    // assume that download is not started yet, show download btn and others
                    cell.ivThumb.getHierarchy().setControllerOverlay(m.fileLocalPath != null ? mXparentDrawable : mOverlayDrawable);
                    cell.rlOverlay.setVisibility(m.fileLocalPath != null ? View.GONE : View.VISIBLE);
                    cell.ivAction.setImageResource(R.drawable.btn_download_image);
                    cell.pbIndeterminate.setVisibility(View.GONE);
                    cell.progressBar.setProgress(0);
                }
                // The time and size are set after the state block, so they are filled for every
                // download state.
                String time = Utils.convertFromServerToLocalTime(m.created);
                cell.tvDate.setText(time != null ? time : "");
                cell.tvFileSize.setText(Utils.getFormattedSize(m.fileSize));
            } break;

            // The same state table as sent files, with the sender's name and user name added.
            case RECEIVED_FILE_MSG: {
                Message m = (Message) mDataList.get(position);
                String time = Utils.convertFromServerToLocalTime(m.created);
                ReceivedFileMessageViewHolder cell = (ReceivedFileMessageViewHolder) holder;

                cell.tvName.setText(m.getFullName() != null ? m.getFullName() : "");
                cell.tvUserName.setText(m.senderUserName != null ? "@" + m.senderUserName : "");
                cell.tvMessage.setText(m.message != null ? m.message.trim() : "");
                cell.tvDate.setText(time != null ? time : "");
                cell.tvFileSize.setText(Utils.getFormattedSize(m.fileSize));
                cell.ivFileIcon.setImageResource(Utils.getFileIconResource(m.message));
                cell.flContainer.setActivated(mSelectionQueMap.containsKey(m.id));

                // The download-state cases here match the sent-file branch one for one, so a
                // change to one should be made to both.
                if (m.downloadState != null) {
                    switch (m.downloadState) {
                        case WAITING:
                        case WAITING_FOR_NETWORK:
                        case RESUMED_WAITING:
                        case PAUSED:
                            cell.tvStatus.setVisibility(View.GONE);
                            cell.progressBar.setVisibility(View.VISIBLE);
                            cell.progressBar.setIndeterminate(true);
                            break;
                        case IN_PROGRESS:
                            cell.tvStatus.setVisibility(View.GONE);
                            cell.progressBar.setVisibility(View.VISIBLE);
                            cell.progressBar.setIndeterminate(false);
                            cell.progressBar.setProgress(m.downloadProgress);
                            break;
                        case COMPLETED:
                            cell.tvStatus.setVisibility(View.VISIBLE);
                            cell.progressBar.setVisibility(View.GONE);
                            cell.tvStatus.setText(mDownloadCompleteLabel);
                            break;
                        case CANCELED:
                            cell.tvStatus.setVisibility(View.VISIBLE);
                            cell.progressBar.setVisibility(View.GONE);
                            cell.tvStatus.setText(mDownloadCanceledLabel);
                            break;
                        case FAILED:
                            cell.tvStatus.setVisibility(View.VISIBLE);
                            cell.progressBar.setVisibility(View.GONE);
                            cell.tvStatus.setText(mDownloadFailedLabel);
                            break;
                        default:
                            cell.tvStatus.setVisibility(View.GONE);
                            cell.progressBar.setVisibility(View.VISIBLE);
                            cell.progressBar.setIndeterminate(true);
                    }
                } else {
                    cell.tvStatus.setVisibility(View.VISIBLE);
                    cell.progressBar.setVisibility(View.GONE);
                    cell.tvStatus.setText(m.fileLocalPath != null ? mOpenLabel : mDownloadLabel);
                }
            } break;

            case RECEIVED_IMAGE_MSG: {
                Message m = (Message) mDataList.get(position);
                ReceivedImageMessageViewHolder cell = (ReceivedImageMessageViewHolder) holder;

                String thumbUrl;
                Uri rThumbUri;
                if (m.fileLocalPath != null) {
                    thumbUrl = null;
                    rThumbUri = Uri.fromFile(new File(m.fileLocalPath));
                } else {
                    thumbUrl = mChatType == Chat.GROUP ? S3Helper.getFormattedGroupFileThumbUrl(mOrgId, mChatId, m.message) :
                                    S3Helper.getFormattedContactFileThumbUrl(mOrgId, mChatId, m.message);
                    rThumbUri = thumbUrl != null ? Uri.parse(thumbUrl) : null;
                }
                // Unlike sent images, this request carries no preview-frame decode option and
                // loads straight from the URI.
                DraweeController controller = Fresco
                        .newDraweeControllerBuilder()
                        .setUri(rThumbUri)
                        .setOldController(cell.ivThumb.getController())
                        .build();
                cell.ivThumb.setController(controller);
                cell.flContainer.setActivated(mSelectionQueMap.containsKey(m.id));

                if (m.downloadState != null) {
                    switch (m.downloadState) {
                        // The overlay rules below match the sent-image branch case for case.
                        case COMPLETED:
                            // download is complete, hide the indicator and overlay
                            cell.ivThumb.getHierarchy().setControllerOverlay(mXparentDrawable);
                            cell.rlOverlay.setVisibility(View.GONE);
                            break;

                        case FAILED:
                        case CANCELED:
                            // download failed, show button others and retry button
                            cell.ivThumb.getHierarchy().setControllerOverlay(mOverlayDrawable);
                            cell.rlOverlay.setVisibility(View.VISIBLE);
                            cell.pbIndeterminate.setVisibility(View.GONE);
                            cell.ivAction.setImageResource(R.drawable.btn_retry_download_image);
                            cell.progressBar.setProgress(0);
                            break;

                        case PAUSED:
                        case WAITING:
                        case RESUMED_WAITING:
                        case WAITING_FOR_NETWORK:
                            // download pending, show indeterminate and others
                            cell.ivThumb.getHierarchy().setControllerOverlay(mOverlayDrawable);
                            cell.rlOverlay.setVisibility(View.VISIBLE);
                            cell.pbIndeterminate.setVisibility(View.VISIBLE);
                            cell.ivAction.setImageResource(R.drawable.btn_cancel_download_image);
                            cell.progressBar.setProgress(0);
                            break;

                        case IN_PROGRESS:
                            // download in progress, show the progress and others
                            if (m.downloadProgress == 100 || m.downloadState == TransferState.COMPLETED) {
                                cell.rlOverlay.setVisibility(View.GONE);
                                cell.ivThumb.getHierarchy().setControllerOverlay(mXparentDrawable);
                            } else {
                                cell.rlOverlay.setVisibility(View.VISIBLE);
                                cell.ivThumb.getHierarchy().setControllerOverlay(mOverlayDrawable);
                                cell.pbIndeterminate.setVisibility(View.GONE);
                                cell.ivAction.setImageResource(R.drawable.btn_cancel_download_image);
                                cell.progressBar.setProgress(m.downloadProgress);
                            }
                            break;

                        default:
                            // assume that download is not started yet, show download btn and others
                            cell.ivThumb.getHierarchy().setControllerOverlay(m.fileLocalPath != null ? mXparentDrawable : mOverlayDrawable);
                            cell.rlOverlay.setVisibility(m.fileLocalPath != null ? View.GONE : View.VISIBLE);
                            cell.ivAction.setImageResource(R.drawable.btn_download_image);
                            cell.pbIndeterminate.setVisibility(View.GONE);
                            cell.progressBar.setProgress(0);
                            break;
                    }
                } else {
                    // assume that download is not started yet, show download btn and others
                    cell.ivThumb.getHierarchy().setControllerOverlay(m.fileLocalPath != null ? mXparentDrawable : mOverlayDrawable);
                    cell.rlOverlay.setVisibility(m.fileLocalPath != null ? View.GONE : View.VISIBLE);
                    cell.ivAction.setImageResource(R.drawable.btn_download_image);
                    cell.pbIndeterminate.setVisibility(View.GONE);
                    cell.progressBar.setProgress(0);
                }
                // The sender fields are filled after the state block, and a null name or user name
                // gives blank text.
                String name = m.getFullName();
                String time = Utils.convertFromServerToLocalTime(m.created);
                cell.tvName.setText(name != null ? name : "");
                cell.tvDate.setText(time != null ? time : "");
                cell.tvFileSize.setText(Utils.getFormattedSize(m.fileSize));
                cell.tvUserName.setText(m.senderUserName != null ? "@" + m.senderUserName : "");
            } break;

            // A pending or failed own text message. Its text goes through getLinkedString without
            // the search keyword and always at half alpha, and the retry button shows only after
            // updateMessageAsFailed set isPushed to -1.
            case MESSAGE_SENDING_FAILED: {
                Message m = (Message) mDataList.get(position);
                SendingFailedViewHolder cell = (SendingFailedViewHolder) holder;
                cell.tvMessage.setText(m.message != null ? Utils.getLinkedString(mContext, m.message, this) : "");
                cell.tvMessage.setAlpha(0.5f);
                cell.ivAction.setVisibility(m.isPushed == -1 ? View.VISIBLE : View.GONE);
            } break;

            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Decision order: sender (own or other), then deleted, then file (image or plain by file
        // name), then, for own text only, pushed or not. For example, an own message that is not
        // deleted, not a file and not pushed becomes MESSAGE_SENDING_FAILED, while another user's
        // unpushed text is still RECEIVED_TEXT_MSG.
        int viewType;
        Object obj = mDataList.get(position);
        if (obj instanceof Message) {
            Message m = (Message) obj;
            if (m.senderUserId == mUserId) {
                if (m.isDeleted()) {
                    viewType = DELETED_SENT_MSG;
                } else {
                    if (m.isFile()) {
                        viewType = Utils.isImage(m.message) ? SENT_IMAGE_MSG : SENT_FILE_MSG;
                    } else {
                        viewType = m.isPushed() ? SENT_TEXT_MSG : MESSAGE_SENDING_FAILED;
                    }
                }
            } else {
                if (m.isDeleted()) {
                    viewType = DELETED_RECEIVED_MSG;
                } else {
                    if (m.isFile()) {
                        viewType = Utils.isImage(m.message) ? RECEIVED_IMAGE_MSG : RECEIVED_FILE_MSG;
                    } else {
                        viewType = RECEIVED_TEXT_MSG;
                    }
                }
            }
        } else if (obj instanceof LoadMoreDS) {
            // Anything that is neither a Message nor the marker falls to DATE_SECTION, which
            // onBindViewHolder casts to String.
            viewType = LOAD_MORE;
        } else {
            viewType = DATE_SECTION;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        // Counts every row, date strings and the load-more marker included.
        return (mDataList != null ? mDataList.size() : 0 );
    }

    /**
     * Base for the selectable rows. It binds the ButterKnife fields, so subclasses do not bind
     * again, and it puts the long-press listener on the whole row.
     */
    class BaseActionViewHolder extends RecyclerView.ViewHolder
            implements View.OnLongClickListener {

        public BaseActionViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press starts a selection only when none is active and the row is a message
            // the user sent or a non-file message, so another user's files are excluded. An
            // unpushed message still returns true but selects nothing. In every other case false
            // is returned and the press goes unhandled.
            boolean handled = true;
            // The layout position is used as an index into mDataList, so it relies on the list and
            // the layout agreeing.
            Object obj = mDataList.get(getLayoutPosition());
            if (!mIsSelectionMode && obj instanceof Message && (((Message) obj).senderUserId == mUserId || !((Message) obj).isFile())) {
                Message m = (Message) obj;
                if (m.isPushed()) {
                    performSelection(m.id, m.senderUserId == mUserId, m.isFile());
                }
            } else {
                handled = false;
            }
            return handled;
        }
    }

    class SentTextMessageViewHolder extends BaseActionViewHolder
    implements View.OnClickListener {

        @Bind(R.id.flContainer)
        FrameLayout flContainer;

        @Bind(R.id.tvMessage)
        CFTextView tvMessage;

        @Bind(R.id.tvDate)
        CFTextView tvDate;
        /**
         * Kept so long presses on the message text can be passed on to the whole row.
         */
        private View convertView;

        public SentTextMessageViewHolder(View convertView) {
            super(convertView);
            this.convertView = convertView;
            convertView.setOnClickListener(this);

            // The link movement method makes tapped link spans from getLinkedString work. The text
            // view then takes the touches itself, which is why its clicks and long presses are
            // handled separately below.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvMessage.setLinksClickable(true);

        }

        @OnLongClick(R.id.tvMessage)
        public boolean onMessageLongClick() {
            // Passes the long press to the row so BaseActionViewHolder.onLongClick makes the
            // selection decision for this message.
            convertView.performLongClick();
            tvMessage.setIgnoreLongClick(true);
            return true;
        }

        @OnClick(R.id.tvMessage)
        public void onMessageClick() {
            // Outside selection mode a tap on the text does nothing here. Inside it, the message
            // is toggled.
            if (mIsSelectionMode) {
                Object obj = mDataList.get(getLayoutPosition());
                if (obj instanceof Message) {
                    Message m = (Message) obj;
                    performSelection(m.id, m.senderUserId == mUserId, m.isFile());
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Tapping the row outside the text acts like tapping the text: it toggles only while a
            // selection is active.
            if (mIsSelectionMode) {
                Object obj = mDataList.get(getLayoutPosition());
                if (obj instanceof Message) {
                    Message m = (Message) obj;
                    performSelection(m.id, m.senderUserId == mUserId, m.isFile());
                }
            }
        }
    }

    class ReceivedTextMessageViewHolder extends BaseActionViewHolder
    implements View.OnClickListener {

        @Bind(R.id.flContainer)
        FrameLayout flContainer;

        @Bind(R.id.tvName)
        CFTextView tvName;

        @Bind(R.id.tvUserName)
        CFTextView tvUserName;

        @Bind(R.id.tvMessage)
        CFTextView tvMessage;

        @Bind(R.id.tvDate)
        CFTextView tvDate;
        /**
         * Kept so long presses on the message text can be passed on to the whole row.
         */
        private View convertView;

        public ReceivedTextMessageViewHolder(View convertView) {
            super(convertView);
            this.convertView = convertView;
            convertView.setOnClickListener(this);
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvMessage.setLinksClickable(true);
            // One-to-one chats hide the sender's identity, and binding fills these views without
            // changing their visibility.
            if (mChatType == Chat.CONTACT) {
                tvName.setVisibility(View.GONE);
                tvUserName.setVisibility(View.GONE);
            }
        }

        @OnClick(R.id.tvName)
        public void onNameClick() {
            // The holder is only built for Message rows, so the cast is made without a type check.
            // The sender id goes to the onViewUserProfile hook.
            Message message = (Message) mDataList.get(getLayoutPosition());
            onViewUserProfile(message.senderUserId);
        }

        @OnLongClick(R.id.tvMessage)
        public boolean onMessageLongClick() {
            // Passes the long press to the row's listener, so another user's text can start a
            // selection too.
            convertView.performLongClick();
            tvMessage.setIgnoreLongClick(true);
            return true;
        }

        @OnClick(R.id.tvMessage)
        public void onMessageClick() {
            // Toggles selection only while a selection is active.
            if (mIsSelectionMode) {
                Object obj = mDataList.get(getLayoutPosition());
                if (obj instanceof Message) {
                    Message m = (Message) obj;
                    performSelection(m.id, m.senderUserId == mUserId, m.isFile());
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Toggles selection only while a selection is active.
            if (mIsSelectionMode) {
                Object obj = mDataList.get(getLayoutPosition());
                if (obj instanceof Message) {
                    Message m = (Message) obj;
                    performSelection(m.id, m.senderUserId == mUserId, m.isFile());
                }
            }
        }
    }

    /**
     * Not derived from BaseActionViewHolder, so it binds its own fields and has no long-press
     * selection.
     */
    class DateSectionViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.tvDate)
        CFTextView tvDate;

        public DateSectionViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
        }
    }

    /**
     * Deleted rows take no clicks or long presses, so they can never be selected.
     */
    class SentDeletedMessageViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.tvMessage)
        CFTextView tvMessage;

        @Bind(R.id.tvDate)
        CFTextView tvDate;

        public SentDeletedMessageViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
        }
    }

    class ReceivedDeletedMessageViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.tvName)
        CFTextView tvName;

        @Bind(R.id.tvUserName)
        CFTextView tvUserName;

        @Bind(R.id.tvMessage)
        CFTextView tvMessage;

        @Bind(R.id.tvDate)
        CFTextView tvDate;

        /**
         * Binds its own fields because it does not extend BaseActionViewHolder, and in contact
         * chats it hides the name views as the other received rows do.
         */
        public ReceivedDeletedMessageViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);

            if (mChatType == Chat.CONTACT) {
                tvName.setVisibility(View.GONE);
                tvUserName.setVisibility(View.GONE);
            }
        }

        @OnClick(R.id.tvName)
        public void onNameClick() {
            // Tapping the sender's name on a deleted message still opens that user's profile
            // through the hook.
            Message message = (Message) mDataList.get(getLayoutPosition());
            onViewUserProfile(message.senderUserId);
        }
    }

    class SentFileMessageViewHolder extends BaseActionViewHolder
        implements View.OnClickListener {

        @Bind(R.id.flContainer)
        FrameLayout flContainer;

        @Bind(R.id.ivFileIcon)
        ImageView ivFileIcon;

        @Bind(R.id.tvMessage)
        CFTextView tvMessage;

        @Bind(R.id.tvFileSize)
        CFTextView tvFileSize;

        @Bind(R.id.tvDate)
        CFTextView tvDate;

        @Bind(R.id.tvStatus)
        CFTextView tvStatus;

        @Bind(R.id.progressBar)
        ProgressBar progressBar;

        /**
         * The row's click listener opens the file or toggles selection.
         */
        public SentFileMessageViewHolder(View convertView) {
            super(convertView);
            convertView.setOnClickListener(this);
            tvMessage.setClickable(false);
        }

        @OnClick(R.id.tvMessage)
        public void onMessageClick() {
            // Toggles selection only while a selection is active.
            if (mIsSelectionMode) {
                Object obj = mDataList.get(getLayoutPosition());
                if (obj instanceof Message) {
                    Message m = (Message) obj;
                    performSelection(m.id, m.senderUserId == mUserId, m.isFile());
                }
            }
        }

        @Override
        public void onClick(View v) {
            // In selection mode a tap toggles this file, and otherwise it asks the listener to
            // open or download it.
            Object obj = mDataList.get(getLayoutPosition());
            if (obj instanceof Message) {
                Message m = (Message) obj;
                if (mIsSelectionMode) {
                    performSelection(m.id, m.senderUserId == mUserId, m.isFile());
                } else if (mOnChatItemClickListener != null) {
                    mOnChatItemClickListener.onFileClick(m);
                }
            }
        }
    }

    class ReceivedFileMessageViewHolder extends BaseActionViewHolder
        implements View.OnClickListener {

        @Bind(R.id.flContainer)
        FrameLayout flContainer;

        @Bind(R.id.ivFileIcon)
        ImageView ivFileIcon;

        @Bind(R.id.tvName)
        CFTextView tvName;

        @Bind(R.id.tvUserName)
        CFTextView tvUserName;

        @Bind(R.id.tvMessage)
        CFTextView tvMessage;

        @Bind(R.id.tvFileSize)
        CFTextView tvFileSize;

        @Bind(R.id.tvDate)
        CFTextView tvDate;

        @Bind(R.id.tvStatus)
        CFTextView tvStatus;

        @Bind(R.id.progressBar)
        ProgressBar progressBar;

        /**
         * The row's click listener opens the file, and in contact chats the name views are hidden.
         */
        public ReceivedFileMessageViewHolder(View convertView) {
            super(convertView);
            convertView.setOnClickListener(this);
            tvMessage.setClickable(false);

            if (mChatType == Chat.CONTACT) {
                tvName.setVisibility(View.GONE);
                tvUserName.setVisibility(View.GONE);
            }
        }

        @OnClick(R.id.tvName)
        public void onNameClick() {
            // The sender id goes to the onViewUserProfile hook.
            Message message = (Message) mDataList.get(getLayoutPosition());
            onViewUserProfile(message.senderUserId);
        }

        @OnClick(R.id.tvMessage)
        public void onMessageClick() {
            // Toggles selection only while a selection is active.
            if (mIsSelectionMode) {
                Object obj = mDataList.get(getLayoutPosition());
                if (obj instanceof Message) {
                    Message m = (Message) obj;
                    performSelection(m.id, m.senderUserId == mUserId, m.isFile());
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Opens the file only outside selection mode. In selection mode a tap on the row does
            // nothing, since onLongClick never selects another user's file.
            Object obj = mDataList.get(getLayoutPosition());
            if (obj instanceof Message) {
                Message m = (Message) obj;
                if (!mIsSelectionMode) {
                    if (mOnChatItemClickListener != null) {
                        mOnChatItemClickListener.onFileClick(m);
                    }
                }
            }
        }
    }

    class SentImageMessageViewHolder extends BaseActionViewHolder
        implements View.OnClickListener {

        @Bind(R.id.flContainer)
        FrameLayout flContainer;

        @Bind(R.id.ivThumb)
        SimpleDraweeView ivThumb;

        @Bind(R.id.tvFileSize)
        CFTextView tvFileSize;

        @Bind(R.id.tvDate)
        CFTextView tvDate;

        @Bind(R.id.rlOverlay)
        RelativeLayout rlOverlay;

        @Bind(R.id.ivAction)
        ImageView ivAction;

        @Bind(R.id.pbIndeterminate)
        MaterialProgressBar pbIndeterminate;

        @Bind(R.id.progressBar)
        ProgressBar progressBar;

        /**
         * The row's click listener opens the image or toggles selection.
         */
        public SentImageMessageViewHolder(View convertView) {
            super(convertView);
            convertView.setOnClickListener(this);

            // set the width of the thumbnail
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) ivThumb.getLayoutParams();
            // layout down the size of image
            params.width = mMinThumbWidth;
        }

        @OnClick(R.id.ivAction)
        public void onActionClick() {
            // The download, cancel or retry button always goes to onImageThumbClick, even in
            // selection mode, along with the thumbnail's current controller.
            Object obj = mDataList.get(getLayoutPosition());
            if (mOnChatItemClickListener != null && obj instanceof Message) {
                mOnChatItemClickListener.onImageThumbClick((Message) obj, ivThumb.getController());
            }
        }

        @Override
        public void onClick(View v) {
            // In selection mode a tap toggles this image, and otherwise it goes to
            // onImageThumbClick with the thumbnail's controller.
            Object obj = mDataList.get(getLayoutPosition());
            if (obj instanceof Message) {
                Message m = (Message) obj;
                if (mIsSelectionMode) {
                    performSelection(m.id, m.senderUserId == mUserId, m.isFile());
                } else if (mOnChatItemClickListener != null) {
                    mOnChatItemClickListener.onImageThumbClick(m, ivThumb.getController());
                }
            }
        }
    }

    class ReceivedImageMessageViewHolder extends BaseActionViewHolder
        implements View.OnClickListener {

        @Bind(R.id.flContainer)
        FrameLayout flContainer;

        @Bind(R.id.ivThumb)
        SimpleDraweeView ivThumb;

        @Bind(R.id.tvName)
        CFTextView tvName;

        @Bind(R.id.tvUserName)
        CFTextView tvUserName;

        @Bind(R.id.tvFileSize)
        CFTextView tvFileSize;

        @Bind(R.id.tvDate)
        CFTextView tvDate;

        @Bind(R.id.rlOverlay)
        RelativeLayout rlOverlay;

        @Bind(R.id.ivAction)
        ImageView ivAction;

        @Bind(R.id.pbIndeterminate)
        MaterialProgressBar pbIndeterminate;

        @Bind(R.id.progressBar)
        ProgressBar progressBar;

        public ReceivedImageMessageViewHolder(View itemView) {
            super(itemView);

            // The row's click listener opens the image.
            itemView.setOnClickListener(this);

            // set the width of the thumbnail
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) ivThumb.getLayoutParams();
            // layout down the size of image
            params.width = mMinThumbWidth;

            if (mChatType == Chat.CONTACT) {
                tvName.setVisibility(View.GONE);
                tvUserName.setVisibility(View.GONE);
            }
        }

        @OnClick(R.id.tvName)
        public void onNameClick() {
            // The sender id goes to the onViewUserProfile hook.
            Message message = (Message) mDataList.get(getLayoutPosition());
            onViewUserProfile(message.senderUserId);
        }

        @OnClick(R.id.ivAction)
        public void onActionClick() {
            // The action button is handled the same way as in sent images, with no check of
            // selection mode.
            Object obj = mDataList.get(getLayoutPosition());
            if (mOnChatItemClickListener != null && obj instanceof Message) {
                mOnChatItemClickListener.onImageThumbClick((Message) obj, ivThumb.getController());
            }
        }

        @Override
        public void onClick(View v) {
            // Opens the image only outside selection mode. Another user's image is never selected,
            // so a tap in selection mode does nothing.
            Object obj = mDataList.get(getLayoutPosition());
            if (obj instanceof Message) {
                Message m = (Message) obj;
                if (!mIsSelectionMode) {
                    if (mOnChatItemClickListener != null) {
                        mOnChatItemClickListener.onImageThumbClick(m, ivThumb.getController());
                    }
                }
            }
        }
    }

    /**
     * Not derived from BaseActionViewHolder, so it binds its own fields and sets no long-press
     * listener on the row.
     */
    class SendingFailedViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.ivAction)
        ImageView ivAction;

        @Bind(R.id.tvMessage)
        CFTextView tvMessage;

        private View convertView;

        public SendingFailedViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
            this.convertView = convertView;
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvMessage.setLinksClickable(true);
        }

        @OnLongClick(R.id.tvMessage)
        public boolean onMessageLongClick() {
            // Passes the long press to the row view, then tells the text view to ignore its own
            // long click.
            convertView.performLongClick();
            tvMessage.setIgnoreLongClick(true);
            return true;
        }

        @OnClick(R.id.ivAction)
        public void onActionClick(View v) {
            // Shows the resend and discard menu anchored to the tapped retry button.
            Message m = (Message) mDataList.get(getLayoutPosition());
            showRetryOptions(m, v);
        }
    }

    /**
     * The load-more layout needs no binding, since onBindViewHolder has no case for it.
     */
    class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public LoadMoreViewHolder(View itemView) {
            super(itemView);

        }
    }

    private SpannableString formatMessage(String message, boolean isEdited) {
        // Utils.appendSpaceBreaksToMessage gets the edited flag along with the text. An empty or
        // null result gives an empty span, and otherwise links, mentions and the search keyword
        // are applied, with this adapter receiving mention taps.
        String formattedMessage = Utils.appendSpaceBreaksToMessage(message, isEdited);
        if (TextUtils.isEmpty(formattedMessage)) {
            return new SpannableString("");
        } else {
            return Utils.getLinkedString(mContext, formattedMessage, mSearchKeyword, this);
        }
    }

    private void showRetryOptions(final Message m, View view) {
        // The message is captured in a final parameter, so the menu acts on the row that was
        // tapped even if the list changes while the menu is open.
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.inflate(R.menu.menu_chat_retry);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_resend:
                        onResendMessage(m);
                        return true;
                    case R.id.action_discard:
                        onDiscardMessage(m);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    private void showActionDialog(Message message) {
        // Another user's file gets no dialog. Own files get the media actions, own text gets the
        // unrestricted ones, and other users' text gets the restricted list.
        if (!message.isFile() || message.senderUserId == mUserId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogStyle);
            builder.setItems(mUserId == message.senderUserId ? (message.isFile() ? mActionsMediaUnrestricted : mActionsUnrestricted) : mActionsRestricted,
                    new OnActionClickListener(message));
            builder.create();
            builder.show();
        }
    }

    /**
     * Method that initiates methods to append new message to dataList
     *
     * @param message Message object representing the current message
     * @return boolean value denoting the success of operation
     * */
    public boolean appendNewMessage(Message message) {

        // Returns false for a null message or one whose id is already in mPushedIdList. Ids of 0
        // or less are never recorded, so such messages pass this check every time.
        boolean hasAdded = false;

        if (message != null && !mPushedIdList.contains(message.id)) {

            // adding message id to list
            addToPushedIdList(message.id);

            // If the date matches mLastSection, only the message goes in at index 0. Otherwise the
            // list gains the message at 0 and its date at 1. For example, with mLastSection D1 and
            // a message dated D2, the list starts [message, D2, ...older rows...] and mLastSection
            // becomes D2.
            String date = Utils.convertFromServerToSectionDate(message.created);

            if (date != null) {
                if (mLastSection != null && mLastSection.equals(date)) {
                    mDataList.add(0, message);
                    notifyItemInserted(0);
                } else {
                    mLastSection = date;
                    mDataList.add(0, mLastSection);
                    mDataList.add(0, message);
                    // Two rows are inserted here, so the whole set is refreshed instead of a
                    // single insert.
                    notifyDataSetChanged();
                }
            } else {
                // A message without a convertible date is inserted with no section label.
                mDataList.add(0, message);
                notifyItemInserted(0);
            }
            hasAdded = true;
        }

        return  hasAdded;
    }

    /**
     * This notifies the dataset for an update in message status
     *
     * @param tempId corresponding to a inserted message in users chat
     * */
    public void updateMessageAsFailed(long tempId) {
        // Only the first message with this temporary id is marked. Setting isPushed to -1 makes
        // getItemViewType choose MESSAGE_SENDING_FAILED and shows the retry button. Nothing
        // changes when no row matches.
        for (Object o: mDataList) {
            if (o instanceof Message) {
                Message m = (Message) o;
                if (m.tempId == tempId) {
                    m.isPushed = -1;
                    // notifying the dataset change
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Replaces a pending row, matched by temporary id, with the server's copy. When no row has
     * that temporary id the message is appended as new. With a null section date the list is left
     * as it is and false is returned, though the server id is already recorded.
     */
    public boolean updatePushedMessage(Message m) {

        boolean hasUpdated = false;
        int position;

        if (m != null) {
            if (getMessageFromTempId(m.tempId) == null) {
                // its row is no longer in the list (the list was loaded again): show it as a new one
                return appendNewMessage(m);
            }
            position = -1;
            // The scan stops at the matching row, so position is its index. That row exists
            // because getMessageFromTempId found it just before.
            for(Object o: mDataList) {
                position++;
                if (o instanceof Message) {
                    Message message = (Message) o;
                    if (message.tempId == m.tempId) {
                        // adding pushed message id to list
                        addToPushedIdList(m.id);
                        break;
                    }
                }
            }

            String date = Utils.convertFromServerToSectionDate(m.created);

            if (date != null) {
                // On the same day the server copy takes the pending row's place. On a new day the
                // pending row is removed and the message moves to index 0 with its new date label
                // at 1.
                if (mLastSection != null && mLastSection.equals(date)) {
                    // let the date section be intact
                    mDataList.set(position, m);
                } else {
                    // refreshing the date and its section
                    mLastSection = date;
                    mDataList.remove(position);
                    mDataList.add(0, mLastSection);
                    mDataList.add(0, m);
                }
                hasUpdated = true;
                notifyDataSetChanged();
            }
        }

        return hasUpdated;
    }

    /**
     * This method is a stratergy and used for appending new message ahead of
     * date section
     *
     * @param messageList ArrayList of Message models
     * */
    private void appendNormalDateSections(ArrayList<Message> messageList) {
        // do the date sections appending
        String mLastDate = null;
        // Used when the layout is not reversed. Each new message is added in page order, preceded
        // by its date string whenever that date differs both from mLastSection and from the
        // previous dated message in this page. For example, with mLastSection D1 and a page of
        // m1(D1), m2(D2), m3(D2), the list gains m1, D2, m2, m3 and mLastSection becomes D2. If no
        // new dated message arrives, mLastSection ends up null.
        for(Message m: messageList) {
            if (!mPushedIdList.contains(m.id)) {
                // adding message id to list
                addToPushedIdList(m.id);
                // fetch the converted date
                String date = Utils.convertFromServerToSectionDate(m.created);
                if (date != null) {
                    if ((mLastSection == null || !mLastSection.equals(date))
                            && (mLastDate == null || !mLastDate.equals(date))) {
                        Logger.log("NewSection: " + date);
                        mDataList.add(date);
                    }
                    mLastDate = date;
                }
                mDataList.add(m);
            }
        }
        // updating the last section date
        mLastSection = mLastDate;
    }

    /**
     * This method is a stratergy and used for appending new message behind
     * the date section
     *
     * @param messageList ArrayList of Message models
     * */
    private void appendDateSections(ArrayList<Message> messageList) {
        // calculate the size of the page supplied
        int size = messageList != null ? messageList.size(): 0;
        // Used for the reversed layout, where each date string follows its day's messages. If the
        // list is not empty its last row is cast to String, so it must end with a date label and
        // not with a message or the load-more marker.
        if (size > 0) {
            String date;
            // initializing the sectional date
            String sectionDate = null;
            String lastSectionDate = null;
            // the trailing section already in the list
            String lastDataSection = null;
            // getting the last section date
            int dataSize = mDataList.size();
            if (dataSize > 0) {
                // The trailing label of the oldest loaded day. It is removed below if the page
                // continues that day, so the label can be added again after the new messages.
                lastDataSection = (String) mDataList.get(dataSize - 1);
                sectionDate = lastDataSection;
            }
            for(int i = 0; i < size; i++) {
                Message m = messageList.get(i);
                date = Utils.convertFromServerToSectionDate(m.created);

                if (date != null) {
                    if (sectionDate == null) {
                        sectionDate = date;
                    }

                    // Example: list [mA, D1] and page [mB(D1), mC(D2)]. mB matches D1, so the
                    // trailing D1 is removed and mB is added, giving [mA, mB]. mC starts a new
                    // day, so D1 is added back before it, and the closing step adds D2: [mA, mB,
                    // D1, mC, D2].
                    if (sectionDate.equals(date)) {
                        // Discarded the old date, since the new dataList
                        // that is being appended has similar date
                        if (lastDataSection != null) {
                            mDataList.remove(lastDataSection);
                            lastDataSection = null;
                        }

                        // append the dataList
                        mDataList.add(m);
                    } else {
                        // append a new section date, unless the trailing section still closes the list
                        lastSectionDate = sectionDate;
                        // If the trailing label was never removed, because the page began on a
                        // different day, it still closes its day and is not added twice. For
                        // example, [mA, D1] plus [mC(D2)] gives [mA, D1, mC, D2].
                        if (lastDataSection == null) {
                            mDataList.add(lastSectionDate); // date section
                        }
                        lastDataSection = null;

                        // append the dataList
                        mDataList.add(m);
                        sectionDate = date;

                        // mLastSection is filled only when still empty, that is, when this page is
                        // the first data, and then it takes the newest day's label.
                        if (mLastSection == null) {
                            // update the last section date
                            mLastSection = lastSectionDate;
                        }
                    }
                    // adding message id to list
                    mPushedIdList.add(m.id);
                } else {
                    // A message without a convertible date joins the current group, and its id is
                    // not recorded.
                    mDataList.add(m);
                }
            }

            // Closes the page with the label of the day the last message belonged to.
            if (lastSectionDate == null || !lastSectionDate.equals(sectionDate)) {
                // append a section date at end of list
                mDataList.add(sectionDate); // date section
                if (mLastSection == null) {
                    // update the last section date
                    mLastSection = sectionDate;
                }
            }
        }
    }

    /**
     * This method intitates the strategies for appending new messages whenever
     * the supplied dataList is a single page retrived
     *
     * @param messageList ArrayList of Message models
     * */
    public void appendNewPage(ArrayList<Message> messageList) {
        // Both strategies change the list in several places, so the whole set is refreshed
        // afterwards.
        if (mIsReverseLayout) {
            appendDateSections(messageList);
        } else {
            appendNormalDateSections(messageList);
        }

        // notify data changes
        notifyDataSetChanged();
    }

    /**
     * This method add a new download listener to the adapter
     *
     * @param message that is involed with the download TransferObserver
     * @param downloadId that is to be added to the map
     * */
    public void addNewDownloadObserver(Message message, int downloadId) {
        // Needs a non-null message, a positive transfer id and a transfer the utility still knows.
        // Otherwise nothing changes. The WAITING state makes the next bind show a pending
        // indicator before the first callback arrives.
        if (message != null && downloadId > 0) {
            TransferObserver o = S3Helper.getInstance().getTransferUtility(mContext).getTransferById(downloadId);
            if (o != null) {
                // Add it to map
                mDownloadMap.put(message.id, downloadId);
                // Also set the initial waiting state
                message.downloadState = TransferState.WAITING;
                // create new transfer listener and set it
                DownloadTransferListener downloadTransferListener = new DownloadTransferListener(message, o);

                // add it to observer list
                observers.add(o);

                o.setTransferListener(downloadTransferListener);
                // notifying the data set change
                this.notifyDataSetChanged();
            }
        }
    }

    public void setDownloadMap(HashMap<Long, Integer> downloadMap) {
        // The caller's map instance is kept, so entries the adapter removes when transfers end are
        // removed from that same object.
        mDownloadMap = downloadMap;
        // Listeners are attached before the refresh, so bound rows already show the copied
        // transfer state and progress.
        attachDownloadListeners();
        notifyDataSetChanged();
    }

    private void addToPushedIdList(long messageId) {
        // Ids of 0 or less are ignored and repeats are skipped.
        if (messageId > 0 && !mPushedIdList.contains(messageId)) {
            mPushedIdList.add(messageId);
        }
    }

    /**
     * Utils.getLinkedString receives this adapter as its mention listener, so tapping a mention
     * opens that user's profile through the same hook as tapping a sender name.
     */
    @Override
    public void onMentionClicked(String userName, long userId) {
        onViewUserProfile(userId);
    }

    // to be overridden
    public void onViewUserProfile(long userId) {}

    // to be overridden
    public void onEditMessage(Message selectedMessage) {}

    // to be overridden
    public void onDeleteMessage(Message selectedMessage) {}

    /**
     * Empty hook called by the retry popup's resend item with the failed message.
     */
    public void onResendMessage(Message m) {}

    /**
     * Empty hook called by the retry popup's discard item with the failed message.
     */
    public void onDiscardMessage(Message m) {}

    /*
    * Generating divider of size 20 if the sender is different between its
    * previous layout
    * */
    public int getDividerSize(int pos) {
        // Returns 0 only when the row at pos and the row at pos - 1 are both messages from the
        // same sender, and 20 in every other case: an out-of-range pos, pos 0, date rows, the
        // load-more row, or a change of sender. For example, two messages in a row from user 7
        // give 0, but a message after a date label gives 20.
        int val = 20; // incase of date section
        int count = mDataList != null ? mDataList.size() : -1;
        if (pos < count && pos >= 0) {
            // if the instance is message, then calcualte with the previous
            // instance
            Object o = mDataList.get(pos);
            if ((o instanceof Message) && pos != 0) {
                Object p = mDataList.get(pos - 1);
                if (p instanceof Message) {
                    Message message = (Message) o;
                    Message preMes = (Message) p;
                    val = message.senderUserId == preMes.senderUserId ?
                            0 : 20; // secondary instance
                }
            }
        }
        return val;
    }

    /**
     * This method is used to hide or to show the loading indicator
     * */
    public void toggleLoadMore(boolean hasVisible) {
        // Any marker already present is removed first, so calling this twice with true still
        // leaves only one marker. When it is shown, the new marker goes at the end of the list,
        // after the oldest rows.
        if (mLoadMore != null) {
            mDataList.remove(mLoadMore);
        } else {
            mLoadMore = null;
        }

        if (hasVisible) {
            mLoadMore = new LoadMoreDS();
            mDataList.add(mLoadMore);
        }

        isLoading = hasVisible;

        // Refreshes all rows because the marker's index is not tracked.
        notifyDataSetChanged();
    }

    public long getOldestMessageId() {
        // Scans from the end of the list toward index 0 and returns the first message id above 0,
        // skipping date labels, the marker and messages without a server id. It returns 0 when no
        // such message exists, for example on an empty list.
        int count = mDataList != null ? mDataList.size() : 0;
        long result = 0;
        Object o;
        for(int i = count - 1; i >= 0; i--) {
            o = mDataList.get(i);
            if (o instanceof Message) {
                if (((Message) o).id > 0) {
                    result = ((Message) o).id;
                    break;
                }
            }
        }
        return result;
    }

    public void discardFailedMessage(long tempId) {
        // Counts indexes during the scan, so when the loop breaks pos holds the removed row's
        // index for notifyItemRemoved. When no message has the temporary id, nothing is removed or
        // notified.
        int pos = -1;
        Message remMessage = null;
        for (Object o: mDataList) {
            pos++;
            if (o instanceof Message) {
                Message message = (Message) o;
                if (message.tempId == tempId) {
                    remMessage = message;
                    break;
                }
            }
        }

        if (remMessage != null) {
            mDataList.remove(remMessage);
            notifyItemRemoved(pos);
        }
    }

    public void removeMessage(long messageId) {
        // Removes the first message with this id. If it was the only message of its day, the date
        // label right after it goes too. Example: in [m1, D2, m2, D1], removing m2 also removes
        // D1, because the row before m2 is not a message and the row after it is a label, giving
        // [m1, D2]. No notify call is made here, so the caller must refresh the view.
        int count = mDataList.size();
        ArrayList<Object> objects = new ArrayList<>();
        for(int i = 0; i < count; i++) {
            Object o = mDataList.get(i);
            boolean discardSectionMessage = false;
            Object sectionDate = null;
            if (o instanceof Message && ((Message) o).id == messageId) {
                objects.add(o);
                // discard the section message
                if ((i == 0 || (count > 1 && !(mDataList.get(i - 1) instanceof Message)))
                        && i < count - 1) {
                    Object postO = mDataList.get(i + 1);
                    // if the discard message has a section text just above it
                    // discard that too
                    if (postO instanceof String) {
                        discardSectionMessage = true;
                        sectionDate = postO;
                    }
                }
                // if section has to be discarded add it to arraylist
                if (discardSectionMessage) {
                    objects.add(sectionDate);
                }
                break;
            }
        }
        // Objects are removed by value after the loop, so the list is not changed while it is
        // being indexed.
        mDataList.removeAll(objects);

        // reevaluate the last section of the list
        String lastSection = null;
        // The first date string from index 0 becomes mLastSection again. It is null when no label
        // is left.
        count = mDataList.size();
        for(int i = 0; i < count; i++) {
            if (mDataList.get(i) instanceof String) {
                lastSection = (String) mDataList.get(i);
                break;
            }
        }
        mLastSection = lastSection;
    }

    public void clearData() {
        // Resets list, ids, selection, loading flag and section tracking. mDownloadMap and the
        // observers are left in place, and removeAllListeners detaches observers separately.
        mSearchKeyword = null;
        mDataList.clear();
        mPushedIdList.clear();
        mSelectionQueMap.clear();
        notifyDataSetChanged();
        isLoading = false;
        mLastSection = null;
        mFileSelectionCounter = 0;
        mIsSelectionMode = false;
        mLoadMore = null;
    }

    public int getPositionFromMessageId(long messageId) {
        // iterate and find an object having same id as message
        int i = 0;
        for (Object record : mDataList) {
            if (record instanceof Message) {
                Message message = (Message) record;
                if (message.id == messageId) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    public Message getMessageFromId(long messageId) {
        // Iterates over a copy of the list, so changes made to mDataList during the loop do not
        // affect it. Null entries are skipped and the first match is returned.
        ArrayList<Object> objects = new ArrayList<>();
        objects.addAll(mDataList);
        for (Object o : objects) {
            if (o != null) {
                if (o instanceof Message) {
                    if (((Message) o).id == messageId) {
                        return (Message) o;
                    }
                }
            }
        }
        return null;
    }

    public Message getMessageFromTempId(long tempId) {
        // Same scan by temporary id. updatePushedMessage relies on a null result to tell whether
        // the pending row is still present.
        ArrayList<Object> objects = new ArrayList<>();
        objects.addAll(mDataList);
        for (Object o : objects) {
            if (o != null) {
                if (o instanceof Message) {
                    if (((Message) o).tempId == tempId) {
                        return (Message) o;
                    }
                }
            }
        }
        return null;
    }

    public void removeAllListeners() {
        // Detaches every tracked listener and forgets the observers. mDownloadMap keeps its
        // entries, so a later setDownloadMap call can attach listeners again.
        for(TransferObserver o: observers) {
            if (o != null) {
                o.cleanTransferListener();
            }
        }
        observers.clear();
    }

    private void addToSelection(long messageId, boolean isSelf) {
        // The full refresh redraws the activated state of every visible row.
        mSelectionQueMap.put(messageId, isSelf);
        notifyDataSetChanged();
    }

    private void removeFromSelection(long messageId) {
        mSelectionQueMap.remove(messageId);
        notifyDataSetChanged();
    }

    /**
     * Empty hook run after every toggle in performSelection, and by clearSelection when asked to.
     */
    public void onSelectionChanged() {}

    private void performSelection(long messageId, boolean isSelf, boolean isFile) {
        // Toggles one message. Example: selecting own file A gives counter 1 and starts selection
        // mode, then selecting text B leaves the counter at 1, deselecting A brings it to 0, and
        // deselecting B empties the map, which ends selection mode and resets the counter. The
        // hook runs last, after all state is updated.
        if (mSelectionQueMap.containsKey(messageId)) {
            removeFromSelection(messageId);

            if (isFile) {
                mFileSelectionCounter--;
            }

            if (mSelectionQueMap.size() == 0) {
                mIsSelectionMode = false;
                mFileSelectionCounter = 0;
            }
        } else {
            mIsSelectionMode = true;
            addToSelection(messageId, isSelf);

            if (isFile) {
                mFileSelectionCounter++;
            }
        }
        this.onSelectionChanged();
    }

    public ArrayList<Message> getSelectedMessages() {
        // Walks the list from index 0 and inserts each selected message at the front, so the
        // result is in reverse list order. For example, the list [m3, m2, m1] with m3 and m1
        // selected gives [m1, m3]. The walk stops once it has found as many messages as the map
        // holds, and a selected id no longer in the list makes the result shorter.
        int requiredSize = mSelectionQueMap.size();
        ArrayList<Message> messages = new ArrayList<>();
        if (requiredSize > 0) {
            int actualSize = 0;
            for (Object o : mDataList) {
                if (o instanceof Message
                        && mSelectionQueMap.containsKey(((Message) o).id)) {
                    messages.add(0, (Message) o);
                    if (++actualSize == requiredSize) {
                        break;
                    }
                }
            }
        }
        return messages;
    }

    public boolean doesSelectionContainsFiles() {
        // True when the counter kept by performSelection is above 0.
        return mFileSelectionCounter > 0;
    }

    public void clearSelection(boolean reportListener) {
        // With reportListener false, the selection is reset without calling the onSelectionChanged
        // hook.
        mSelectionQueMap.clear();
        mFileSelectionCounter = 0;
        mIsSelectionMode = false;
        this.notifyDataSetChanged();

        if (reportListener) {
            this.onSelectionChanged();
        }
    }

    public boolean hasMessageWithId(long id) {
        // Checks the recorded server ids, not the current rows. removeMessage does not touch this
        // list, so a removed message still reports true.
        return mPushedIdList.contains(id);
    }

    public void setSearchKeyword(String searchKeyword) {
        // No refresh happens here, so only rows bound afterwards use the new keyword.
        mSearchKeyword = searchKeyword;
    }

    /**
     * Turns the tapped index of the action dialog into an action on the message it was built for.
     */
    private class OnActionClickListener implements DialogInterface.OnClickListener {

        private Message message;
        public OnActionClickListener(Message message) {
            this.message = message;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (message != null) {
                switch (which) {
                    case 0: // copy
                        // if the user is the owner of the message and its a file
                        // make the message delete
                        if (mUserId == message.senderUserId && message.isFile()) {
                            onDeleteMessage(message);
                        } else {
                            // else action is copy text only
                            Utils.copyTextToClipboard(mContext, Utils.getSimpleString(message.message));
                        }
                        break;
                    case 1: // edit
                        onEditMessage(message);
                        break;
                    case 2: // delete
                        onDeleteMessage(message);
                        break;
                }
            }
            // The dialog is dismissed even when the message is null or the index has no case.
            dialog.dismiss();
        }
    }

    /**
     * Bound to one message and its transfer. Each callback writes state, progress or the local
     * path into the Message, which onBindViewHolder reads when it redraws the row.
     */
    private class DownloadTransferListener implements TransferListener {

        private Message message;
        private TransferObserver observer;

        public DownloadTransferListener(Message message, TransferObserver observer) {
            this.message = message;
            this.observer = observer;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            // The reported state is stored first and then adjusted. IN_PROGRESS with 0 bytes moved
            // is stored as WAITING, so the row shows a spinning bar instead of an empty progress
            // bar.
            Logger.log("1onStateChanged " + state.name());
            message.downloadState = state;

            if (message.downloadState == TransferState.IN_PROGRESS) {
                long bytesTransferred = observer.getBytesTransferred();
                if (bytesTransferred == 0) {
                    message.downloadState = TransferState.WAITING;
                }
            }

            if (state == TransferState.COMPLETED
                    || state == TransferState.FAILED
                    || state == TransferState.CANCELED) {
                // On completion the file's path is stored and progress set to 100, so rows treat
                // the file as local. On failure or cancel the path is cleared. Each of the three
                // terminal states then removes the map entry and detaches this listener.
                if (state == TransferState.COMPLETED) {
                    message.fileLocalPath = observer.getAbsoluteFilePath();
                    message.downloadProgress = 100;
                } else {
                    message.fileLocalPath = null;
                }

                ChatAdapter.this.notifyDataSetChanged();
                mDownloadMap.remove(message.id);
                // removing the observer
                observer.cleanTransferListener();
                observers.remove(observer);
            } else {
                // Non-terminal states refresh every row, because only the state changed.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            // Percentage from bytes, for example 512 of 2048 bytes gives 25. A COMPLETED message
            // keeps 100. Below 100 the state is forced to IN_PROGRESS, so a row left in WAITING by
            // onStateChanged switches to the filled bar.
            int progress = (int) (bytesCurrent * (100 / (double) bytesTotal));
            Logger.log("progress!~~~: " + id + " : " + progress);
            message.downloadProgress = message.downloadState == TransferState.COMPLETED ? 100 : progress;
            if (message.downloadState != TransferState.IN_PROGRESS
                    && progress < 100) {
                message.downloadState = TransferState.IN_PROGRESS;
            }
            // Only the row holding this message is refreshed. When the message id is not found, -1
            // is returned and no row is notified.
            int pos = getPositionFromMessageId(message.id);
            // an upload's pending row is gone once its sent message replaced it
            if (pos >= 0) {
                ChatAdapter.this.notifyItemChanged(pos);
            }
        }

        @Override
        public void onError(int id, Exception ex) {
            // An error marks the download as failed, drops its map entry, detaches this listener,
            // and leaves fileLocalPath untouched.
            message.downloadState = TransferState.FAILED;
            mDownloadMap.remove(message.id);
            // removing the observer
            observer.cleanTransferListener();
            observers.remove(observer);
            notifyDataSetChanged();
        }
    }
}
