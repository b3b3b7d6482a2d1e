/*
 * Lets a user request a password reset by email. Typing into the email field enables the reset
 * button only while the text is non-blank. A click validates the email, reads the Organization
 * passed in the starting intent under "org", shows a progress dialog and sends a request built
 * from the organization name and email through VolleyRequests. This activity is both the success
 * and the error listener, and each callback dismisses the dialog. A success shows the server
 * message and closes the screen; anything else shows a snackbar.
 */
package com.lordalor.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lordalor.R;
import com.lordalor.models.ForgotPasswordResponse;
import com.lordalor.models.Organization;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyRequests;
import com.lordalor.utils.Utils;
import com.lordalor.utils.Validator;
import com.lordalor.widgets.CFButton;
import com.lordalor.widgets.CFEditText;

public class ForgotPasswordActivity extends BaseActivity implements TextWatcher, Response.Listener<ForgotPasswordResponse>, Response.ErrorListener {

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.etEmail)
    CFEditText etEmail;
    @Bind(R.id.btnResetPassword)
    CFButton btnResetPassword;

    /**
     * Created once in init and shared by resetPassword, which shows it, and both network
     * callbacks, which dismiss it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        init();
    }

    /**
     * Binding must come first, since the toolbar and email field it assigns are used right after.
     */
    private void init() {
        ButterKnife.bind(this);
        configureToolbar(toolbar, getString(R.string.title_reset_password), true);
        etEmail.addTextChangedListener(this);
        mProgressDialog = new ProgressDialog(this);
    }


    private void resetPassword() {
        // Trimming stops surrounding spaces from failing validation; with no editable text, null
        // is passed to the validator.
        String email = etEmail.getText() != null ? etEmail.getText().toString().trim() : null;
        if (!Validator.isValidEmail(email)) {
            Snackbar.make(toolbar, getString(R.string.error_invalid_email), Snackbar.LENGTH_SHORT).show();
            return;
        }
        // The starting intent must carry this extra, because organization.name is read below
        // without a null check.
        Organization organization = getIntent().getParcelableExtra("org");
        Utils.showProgressDialog(mProgressDialog, getString(R.string.task_please_wait));
        final String request = ApiRequests.forgotPasswordRequest(organization.name, email);
        VolleyRequests.getInstance(this).requestResetPassword(request, this, this);
    }

    @OnClick(R.id.btnResetPassword)
    public void onResetPasswordClick() {
        resetPassword();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only input such as "   " trims to length 0, so the button stays disabled.
        btnResetPassword.setEnabled(s != null && s.toString().trim().length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.dismissProgressDialog(mProgressDialog);
        // VolleyErrorHelper turns the network error into a user-facing message shown for a long
        // duration.
        Snackbar.make(toolbar, VolleyErrorHelper.getMessage(error, ForgotPasswordActivity.this), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(ForgotPasswordResponse response) {
        Utils.dismissProgressDialog(mProgressDialog);
        // Success needs both a non-null response and isSuccess; only then does the screen close.
        if (response != null && response.isSuccess()) {
            Toast.makeText(this, response.apiMessage, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Falls back to the general error string when the response or its apiMessage is null.
            final String msg = response != null && response.apiMessage != null ? response.apiMessage :
                    getString(R.string.error_general);
            Snackbar.make(toolbar, msg, Snackbar.LENGTH_LONG).show();
        }
    }
}
