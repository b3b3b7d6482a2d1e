/*
 * Lets a logged-in user change their password. NullTextWatcher enables the continue button only
 * while all three fields have text. changePassword checks the inputs in order and sends a Volley
 * request with this activity as both the success and error listener. onResponse and
 * onErrorResponse then dismiss the progress dialog and report the result.
 */
package com.lordalor.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lordalor.R;
import com.lordalor.models.ChangePasswordResponse;
import com.lordalor.models.MyCreds;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyRequests;
import com.lordalor.utils.Utils;
import com.lordalor.utils.Validator;
import com.lordalor.widgets.CFButton;
import com.lordalor.widgets.CFEditText;

public class ChangePasswordActivity extends BaseActivity implements Response.Listener<ChangePasswordResponse>, Response.ErrorListener {

    /**
     * One emptiness flag per field (new, confirm, current). They start true, so the button's state
     * is first recomputed when a field's text changes.
     */
    private boolean isNPassNull = true, isRPassNull = true, isCPassNull = true;
    private ProgressDialog mProgressDialog;

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.etNewPassword)
    CFEditText etNewPassword;
    @Bind(R.id.etConfirmPassword)
    CFEditText etConfirmPassword;
    @Bind(R.id.etCurrentPassword)
    CFEditText etCurrentPassword;
    @Bind(R.id.btnContinue)
    CFButton btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        init();
    }

    private void init() {
        MyCreds myCreds = MyCreds.getInstance(ChangePasswordActivity.this);

        // Without credentials the activity closes before views are bound or watchers attached.
        if (myCreds == null) {
            Toast.makeText(ChangePasswordActivity.this, getString(R.string.error_not_logged_in),
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            ButterKnife.bind(this);
            configureToolbar(toolbar, getString(R.string.title_change_password), true);

            etNewPassword.addTextChangedListener(new NullTextWatcher(etNewPassword));
            etConfirmPassword.addTextChangedListener(new NullTextWatcher(etConfirmPassword));
            etCurrentPassword.addTextChangedListener(new NullTextWatcher(etCurrentPassword));

            mProgressDialog = new ProgressDialog(ChangePasswordActivity.this);
        }
    }

    private void changePassword() {
        // Old errors are cleared first, so only the first failing check below shows a message.
        etNewPassword.setError(null);
        etConfirmPassword.setError(null);
        etCurrentPassword.setError(null);

        String newPassword = (etNewPassword.getText() != null) ?
                etNewPassword.getText().toString() : null;
        // Checks stop at the first failure, in this order: valid new password, non-empty
        // confirmation, matching confirmation, non-empty current password. That failing field gets
        // focus and the error text.
        if (!Validator.isValidPassword(newPassword)) {
            etNewPassword.requestFocus();
            etNewPassword.setError(getString(R.string.error_invalid_password));
        } else {
            String confirmPassword = (etConfirmPassword.getText() != null) ?
                    etConfirmPassword.getText().toString() : null;
            if (TextUtils.isEmpty(confirmPassword)) {
                etConfirmPassword.requestFocus();
                etConfirmPassword.setError(getString(R.string.error_empty_confirm_password));
            } else if (!newPassword.equals(confirmPassword)) {
                etConfirmPassword.requestFocus();
                etConfirmPassword.setError(getString(R.string.error_passwords_mismatch));
            } else {
                String currentPassword = (etCurrentPassword.getText() != null) ?
                        etCurrentPassword.getText().toString() : null;
                if (TextUtils.isEmpty(currentPassword)) {
                    etCurrentPassword.requestFocus();
                    etCurrentPassword.setError(getString(R.string.error_empty_current_password));
                } else {
                    Utils.hideKeypad(ChangePasswordActivity.this);
                    // The dialog stays up until onResponse or onErrorResponse dismisses it.
                    Utils.showProgressDialog(mProgressDialog, getString(R.string.task_please_wait));
                    MyCreds myCreds = MyCreds.getInstance(ChangePasswordActivity.this);
                    // Sends the new, confirmation and current passwords along with the org name,
                    // user id and token from the stored credentials.
                    VolleyRequests.getInstance(ChangePasswordActivity.this).requestChangePassword(
                            ApiRequests.changePasswordRequest(myCreds.mOrgName, myCreds.mUserId,
                                    myCreds.mTokenId, newPassword, confirmPassword, currentPassword),
                            ChangePasswordActivity.this, ChangePasswordActivity.this);
                }
            }
        }
    }

    @OnClick(R.id.btnContinue)
    public void onContinueClick() {
        changePassword();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.dismissProgressDialog(mProgressDialog);
        Snackbar.make(btnContinue, VolleyErrorHelper.getMessage(error, ChangePasswordActivity.this),
                Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(ChangePasswordResponse response) {
        // Only a non-null successful response closes the screen; otherwise the server's message is
        // shown, or a general error when there is none.
        if (response != null && response.isSuccess()) {
            Toast.makeText(ChangePasswordActivity.this, response.apiMessage,
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            Snackbar.make(btnContinue, (response != null && response.apiMessage != null) ?
                            response.apiMessage : getString(R.string.error_general),
                    Snackbar.LENGTH_LONG).show();
        }
        // Dismissed after either branch, so the dialog does not outlive the request.
        Utils.dismissProgressDialog(mProgressDialog);
    }

    private class NullTextWatcher implements TextWatcher {
        private EditText et;

        public NullTextWatcher(EditText et) {
            this.et = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The field's view id chooses which flag to update, so one watcher class serves all
            // three fields.
            switch (et.getId()) {
                case R.id.etNewPassword:
                    isNPassNull = s == null || s.length() == 0;
                    break;

                case R.id.etConfirmPassword:
                    isRPassNull = s == null || s.length() == 0;
                    break;

                case R.id.etCurrentPassword:
                    isCPassNull = s == null || s.length() == 0;
                    break;
            }
            // The button is enabled only when none of the three fields is empty, e.g. text in the
            // new and confirm fields but an empty current field keeps it disabled.
            btnContinue.setEnabled(!isNPassNull && !isRPassNull && !isCPassNull);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
