/*
 * Shows file messages as RecyclerView rows and mirrors the progress of their S3 downloads in each
 * row. mDownloadMap links a message id to a TransferUtility transfer id. attachDownloadListeners
 * and addNewDownloadObserver look those transfers up, copy their current state into the Message
 * objects and attach a DownloadTransferListener to each. The listeners write state, progress and
 * the local path back into the Message and trigger a redraw, and onBindViewHolder turns those
 * fields into either a status label or a progress bar. End states and errors remove the entry from
 * mDownloadMap and detach the listener; removeAllListeners detaches every remaining one.
 */
package com.lordalor.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.lordalor.R;
import com.lordalor.interfaces.OnChatItemClickListener;
import com.lordalor.models.Message;
import com.lordalor.s3.S3Helper;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaAdapter extends BaseRecyclerViewAdapter {

    /**
     * Messages backing the rows. The adapter writes downloadState, downloadProgress and
     * fileLocalPath into these same objects, since the list is stored by reference.
     */
    private ArrayList<Message> mMediaList;
    private OnChatItemClickListener mOnChatItemClickListener;

    private Context mContext;
    /**
     * Message id to S3 transfer id for the downloads being tracked. The caller's map is stored,
     * not copied, and entries are removed here when a transfer ends, fails or can no longer be
     * found.
     */
    private HashMap<Long, Integer> mDownloadMap;
    private String mDownloadLabel, mOpenLabel, mDownloadCompleteLabel, mDownloadFailedLabel, mDownloadCanceledLabel;
    private LayoutInflater mLayoutInflater;
    /**
     * Observers that currently carry one of this adapter's listeners; this list is what lets
     * attachDownloadListeners and removeAllListeners detach them again.
     */
    private List<TransferObserver> observers = new ArrayList<TransferObserver>();

    public MediaAdapter(Context context, ArrayList<Message> mediaList, HashMap<Long, Integer> downloadMap) {
        mContext = context;
        mMediaList = mediaList;
        mDownloadMap = downloadMap;
        mLayoutInflater = LayoutInflater.from(context);

        mDownloadLabel = context.getString(R.string.label_tap_to_download);
        mOpenLabel = context.getString(R.string.label_tap_to_open);
        mDownloadCompleteLabel = context.getString(R.string.label_download_complete);
        mDownloadFailedLabel = context.getString(R.string.label_download_failed);
        mDownloadCanceledLabel = context.getString(R.string.label_download_canceled);

        // Picks up transfers already recorded in the map, so rows show their download state as
        // soon as they are first bound.
        attachDownloadListeners();
    }

    public void setOnChatItemClickListener(OnChatItemClickListener onChatItemClickListener) {
        mOnChatItemClickListener = onChatItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = mLayoutInflater.inflate(R.layout.row_media_list, parent, false);
        return new ViewHolder(convertView);
    }

    /**
     * Fills the row from its Message. The status area shows either the text label or the progress
     * bar, chosen from downloadState. Every branch sets both visibilities because rows are
     * recycled and would otherwise keep the previous message's status.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Message message = mMediaList.get(position);
        String time = Utils.convertFromServerToLocalDateTime(message.created);

        ViewHolder sHolder = (ViewHolder) holder;
        String name = message.getFullName();
        // Shows empty text rather than a bare "by " when the message has no full name.
        sHolder.tvName.setText(name != null ? "by " + name : "");
        sHolder.tvMessage.setText(message.message != null ? message.message.trim() : "");
        sHolder.tvDate.setText(time != null ? time : "");

        sHolder.tvFileSize.setText(Utils.getFormattedSize(message.fileSize));
        // The icon is picked from the message text; no separate file-type field is used.
        sHolder.ivFileIcon.setImageResource(Utils.getFileIconResource(message.message));

        if (message.downloadState != null) {
            switch (message.downloadState) {
                case COMPLETED:
                    sHolder.tvStatus.setVisibility(View.VISIBLE);
                    sHolder.progressBar.setVisibility(View.GONE);
                    sHolder.tvStatus.setText(mDownloadCompleteLabel);
                    break;
                case FAILED:
                    sHolder.tvStatus.setVisibility(View.VISIBLE);
                    sHolder.progressBar.setVisibility(View.GONE);
                    sHolder.tvStatus.setText(mDownloadFailedLabel);
                    break;
                case CANCELED:
                    sHolder.tvStatus.setVisibility(View.VISIBLE);
                    sHolder.progressBar.setVisibility(View.GONE);
                    sHolder.tvStatus.setText(mDownloadCanceledLabel);
                    break;
                // Queued or paused transfers have no percentage to show, so the bar spins
                // indeterminately.
                case WAITING:
                case WAITING_FOR_NETWORK:
                case RESUMED_WAITING:
                case PAUSED:
                    sHolder.tvStatus.setVisibility(View.GONE);
                    sHolder.progressBar.setVisibility(View.VISIBLE);
                    sHolder.progressBar.setIndeterminate(true);
                    break;
                case IN_PROGRESS:
                    sHolder.tvStatus.setVisibility(View.GONE);
                    sHolder.progressBar.setVisibility(View.VISIBLE);
                    sHolder.progressBar.setIndeterminate(false);
                    // downloadProgress is the percentage computed by attachDownloadListeners or
                    // the transfer listener.
                    sHolder.progressBar.setProgress(message.downloadProgress);
                    break;
                // Any other TransferState falls back to the indeterminate spinner.
                default:
                    sHolder.tvStatus.setVisibility(View.GONE);
                    sHolder.progressBar.setVisibility(View.VISIBLE);
                    sHolder.progressBar.setIndeterminate(true);
                    break;
            }
        } else {
            // No tracked download: the label offers to open the file when a local path is known,
            // and to download it otherwise.
            sHolder.tvStatus.setVisibility(View.VISIBLE);
            sHolder.progressBar.setVisibility(View.GONE);
            sHolder.tvStatus.setText(message.fileLocalPath != null ? mOpenLabel : mDownloadLabel);
        }
    }

    @Override
    public int getItemCount() {
        return mMediaList != null ? mMediaList.size() : 0;
    }

    /**
     * Replaces the tracked transfers. Listeners are rebuilt from the new map before the rows are
     * redrawn.
     */
    public void setDownloadMap(HashMap<Long, Integer> downloadMap) {
        mDownloadMap = downloadMap;
        attachDownloadListeners();
        notifyDataSetChanged();
    }

    /**
     * Detaches every listener this adapter attached. Then, for each message with an entry in
     * mDownloadMap, it looks up the transfer, seeds the message's progress and state from it and
     * attaches a fresh listener. Nothing happens, not even the detaching, when the list is null.
     * mDownloadMap must be non-null whenever the list is, because it is read without a check.
     */
    private void attachDownloadListeners() {
        if (mMediaList != null) {
            for (TransferObserver observer : observers) {
                observer.cleanTransferListener();
            }
            observers.clear();
            TransferUtility tu = S3Helper.getInstance().getTransferUtility(mContext);

            TransferObserver observer;
            for (Message message : mMediaList) {
                if (mDownloadMap.containsKey(message.id)) {
                    int downloadId = mDownloadMap.get(message.id);
                    observer = tu.getTransferById(downloadId);

                    if (observer != null) {
                        // Percentage of bytes done. For example, 512 of 2048 bytes gives 512 ×
                        // (100 / 2048.0) = 25. The double division keeps the factor from
                        // truncating to 0 as the integer 100/2048 would. A zero total with zero
                        // bytes gives NaN, which casts to 0.
                        message.downloadProgress = (int) (observer.getBytesTransferred() * (100 / (double) observer.getBytesTotal()));
                        message.downloadState = observer.getState();

                        DownloadTransferListener transferListener = new DownloadTransferListener(message, observer);
                        observer.setTransferListener(transferListener);
                        observers.add(observer);
                    } else {
                        // TransferUtility no longer knows this transfer, so its entry is dropped
                        // and the message gets no listener.
                        mDownloadMap.remove(message.id);
                    }
                }
            }
        }
    }

    /**
     * Starts tracking a download just created for message. The call is ignored for a null message,
     * a non-positive id, or an id TransferUtility cannot find. Otherwise the id is recorded in
     * mDownloadMap and the list is redrawn at once.
     */
    public void addNewDownloadObserver(Message message, int downloadId) {
        if (message != null && downloadId > 0) {
            TransferObserver observer = S3Helper.getInstance().getTransferUtility(mContext).getTransferById(downloadId);

            if (observer != null) {
                mDownloadMap.put(message.id, downloadId);

                // Shows the row as a spinner until the first state callback arrives.
                message.downloadState = TransferState.WAITING;
                DownloadTransferListener transferListener = new DownloadTransferListener(message, observer);
                observers.add(observer);
                observer.setTransferListener(transferListener);

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Detaches every listener this adapter attached, so no further callbacks reach the messages or
     * the adapter. mDownloadMap is left as it is.
     */
    public void removeAllListeners() {
        for (TransferObserver observer : observers) {
            observer.cleanTransferListener();
        }
        observers.clear();
    }

    /**
     * Linear scan by message id. Returns the row index, or -1 when no message in the list has that
     * id.
     */
    public int getPositionFromMessageId(long messageId) {
        int index = 0;
        for (Message message : mMediaList) {
            if (message.id == messageId) {
                return index;
            }
            index++;
        }
        return -1;
    }

    // region DownloadTransferListener
    private class DownloadTransferListener implements TransferListener {
        /**
         * Listener tied to one message and its transfer observer. Each callback updates that
         * message and redraws. The end states remove the message from mDownloadMap and the
         * observer from observers.
         */
        private Message message;
        private TransferObserver observer;

        public DownloadTransferListener(Message message, TransferObserver observer) {
            this.message = message;
            this.observer = observer;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            // Observer doesn't change the state of the record until bytes are starting to transfer
            // so, just set the state to waiting instead of in progress until bytes start transferring
            message.downloadState = state == TransferState.IN_PROGRESS && observer.getBytesTransferred() == 0 ? TransferState.WAITING : state;

            // Completed, failed and canceled transfers are finished: the row is updated one last
            // time and tracking stops.
            if (state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED) {
                // set the local file path if download completes otherwise null it
                if (state == TransferState.COMPLETED) {
                    message.fileLocalPath = observer.getAbsoluteFilePath();
                    message.downloadProgress = 100;
                } else {
                    message.fileLocalPath = null;
                }
                notifyDataSetChanged();
                // this handles the resetting of the download map after a COMPLETED, FAILED or CANCELED state
                mDownloadMap.remove(message.id);

                // clean up transfer listener and remove observer
                observer.cleanTransferListener();
                observers.remove(observer);
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            int progress = (int) (bytesCurrent * (100 / (double) bytesTotal));
            // Once the state is COMPLETED, progress stays at 100 whatever the byte counts say.
            message.downloadProgress = message.downloadState == TransferState.COMPLETED ? 100 : progress;

            // Turns the WAITING state set in onStateChanged into IN_PROGRESS once bytes arrive.
            // For example, 100 of 400 bytes gives 25 and switches a WAITING row to a determinate
            // bar. At 100 the state is left alone, for onStateChanged to set COMPLETED.
            if (message.downloadState != TransferState.IN_PROGRESS && progress < 100) {
                message.downloadState = TransferState.IN_PROGRESS;
            }

            // Only this message's row is redrawn rather than the whole list.
            int index = getPositionFromMessageId(message.id);
            notifyItemChanged(index);
        }

        /**
         * Treats any transfer error as a failure and cleans up the same way as a FAILED state
         * change. It then redraws, so the row shows the failed label.
         */
        @Override
        public void onError(int id, Exception ex) {
            message.downloadState = TransferState.FAILED;
            // this handles the resetting of the download map after a FAILED state
            mDownloadMap.remove(message.id);

            // clean up transfer listener and remove observer
            observer.cleanTransferListener();
            observers.remove(observer);

            notifyDataSetChanged();
        }
    }
    // endregion

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Row views, assigned by ButterKnife.bind in the constructor.
         */
        @Bind(R.id.tvName)
        CFTextView tvName;

        @Bind(R.id.tvMessage)
        CFTextView tvMessage;

        @Bind(R.id.ivFileIcon)
        ImageView ivFileIcon;

        @Bind(R.id.tvFileSize)
        CFTextView tvFileSize;

        @Bind(R.id.tvStatus)
        CFTextView tvStatus;

        @Bind(R.id.tvDate)
        CFTextView tvDate;

        @Bind(R.id.progressBar)
        ProgressBar progressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(this);
        }

        /**
         * Reports the message at the row's current layout position to the click listener, if one
         * is set.
         */
        @Override
        public void onClick(View v) {
            if (mOnChatItemClickListener != null) {
                mOnChatItemClickListener.onFileClick(mMediaList.get(getLayoutPosition()));
            }
        }
    }
}
