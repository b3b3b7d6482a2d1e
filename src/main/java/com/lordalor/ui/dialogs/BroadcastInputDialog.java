package com.lordalor.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.models.Broadcast;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFEditText;

/**
 * Composes a new broadcast, or edits an existing one through the two-argument constructor.
 * Override onSendBroadcast or onEditBroadcast.
 */
public class BroadcastInputDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    private boolean isEditMode = false;
    private Broadcast mBroadcast;
    @Bind(R.id.etBroadcast) CFEditText etBroadcast;

    public BroadcastInputDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        init();
    }

    public BroadcastInputDialog(Context context, Broadcast broadcast) {
        super(context, R.style.AlertDialogStyle);
        mBroadcast = broadcast;
        // This is set before init so that init prefills the existing text.
        isEditMode = true;
        init();
    }

    private void init() {
        View contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_broadcast, null);
        ButterKnife.bind(this, contentView);

        if (isEditMode) {
            // In edit mode, a null broadcast or null message leaves the field empty.
            etBroadcast.setText(mBroadcast != null && mBroadcast.message != null
                    ? Utils.getSimpleString(mBroadcast.message) : "");
        }

        setView(contentView);
    }

    public AlertDialog display() {
        // The title and positive label both follow the mode: edit/save or send/send.
        setTitle(getContext().getString(isEditMode
                ? R.string.title_edit_broadcast : R.string.title_send_broadcast));
        setNegativeButton(getContext().getString(R.string.label_cancel), null);
        setPositiveButton(getContext().getString(isEditMode
                ? R.string.label_save : R.string.label_send), this);
        create();

        return show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String message = etBroadcast.getText() != null
                ? etBroadcast.getText().toString().trim() : null;
        // Blank or whitespace-only input shows an error and calls neither callback.
        if (TextUtils.isEmpty(message)) {
            etBroadcast.setError(getContext().getString(R.string.error_empty_broadcast));
        } else {
            // Links are processed only after the empty check, and on the trimmed text.
            message = Utils.processMessageForLinks(message, null, null);
            if (isEditMode) {
                onEditBroadcast(mBroadcast, message);
            } else {
                onSendBroadcast(message);
            }
        }
    }

    public void onSendBroadcast(String broadcastMessage) { }

    public void onEditBroadcast(Broadcast broadcast, String editedMessage) { }
}
