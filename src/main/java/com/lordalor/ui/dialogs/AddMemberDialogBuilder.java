/*
 * Builds an invite dialog with one email field whose invite button is enabled only while the typed
 * text passes Validator.isValidEmail. The constructor inflates the layout, binds etEmail and
 * registers the builder as its text watcher. showDialog must be called next: it adds the buttons,
 * then creates and shows the dialog, and the watcher needs that dialog reference. A tap on the
 * invite button passes the trimmed text to onInviteMember, which subclasses implement.
 */
package com.lordalor.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.utils.Validator;
import com.lordalor.widgets.CFEditText;

public abstract class AddMemberDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener, TextWatcher {

    /**
     * Null until showDialog runs, and onTextChanged skips the button update while it is null or
     * not showing.
     */
    private AlertDialog mAlertDialog;

    @Bind(R.id.etEmail) CFEditText etEmail;

    public AddMemberDialogBuilder(Context context) {
        super(context, R.style.AlertDialogStyle);
        init();
    }

    private void init() {
        View contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_add_member, null);
        ButterKnife.bind(this, contentView);
        etEmail.addTextChangedListener(this);
        setView(contentView);
        setTitle(getContext().getString(R.string.title_invite_member));
    }

    public AlertDialog showDialog() {
        setPositiveButton(getContext().getString(R.string.label_invite), this);
        setNegativeButton(getContext().getString(R.string.label_cancel), null);
        mAlertDialog = create();
        try {
            mAlertDialog.show();
            // The button starts disabled because nothing has been typed yet. It is fetched only
            // after show, and any exception from these calls is swallowed so the dialog is still
            // returned.
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        } catch (Exception e) { }
        return mAlertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onInviteMember(etEmail.getText().toString().trim());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(Validator.isValidEmail(s));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public abstract void onInviteMember(String emailAddress);
}
