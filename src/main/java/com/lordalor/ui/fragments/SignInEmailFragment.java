/*
 * Collects a sign-in email and asks the server which organizations that address belongs to. When
 * the view is created, the fragment binds its views, watches the email field and fills its
 * suggestions with email-shaped account names from the device. Each keystroke re-checks the
 * address and toggles the continue button. A click sends the lookup with the app version code
 * behind a progress dialog. The response then leads to an organization picker, straight to a login
 * screen, or to a snackbar, depending on how many organizations came back.
 */
package com.lordalor.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lordalor.R;
import com.lordalor.models.OrganizationListResponse;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyRequests;
import com.lordalor.ui.activities.LoginActivity;
import com.lordalor.utils.Utils;
import com.lordalor.utils.Validator;
import com.lordalor.widgets.CFAutoComplete;
import com.lordalor.widgets.CFButton;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SignInEmailFragment extends BaseFragment implements TextWatcher,
        Response.Listener<OrganizationListResponse>, Response.ErrorListener {

    @Bind(R.id.etEmail)
    CFAutoComplete etEmail;

    @Bind(R.id.btnContinue)
    CFButton btnContinue;

    /**
     * Email the pending lookup was sent for; onResponse passes it to the next screen, so it is
     * captured when the request is made rather than read again from the field.
     */
    private String mEmail;

    private ProgressDialog mProgressDialog;

    public SignInEmailFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_in_email, container, false);
        init(rootView);
        return rootView;
    }

    private void init(View rootView) {
        ButterKnife.bind(this, rootView);
        mTitle = getString(R.string.title_sign_in);

        etEmail.addTextChangedListener(this);
        etEmail.tintMe();

        // One dialog is made per view creation and reused by every request from this view.
        mProgressDialog = new ProgressDialog(getActivity());

        fetchAccountList();
    }

    private void requestOrganizationList(String email) {
        mEmail = email;

        Utils.showProgressDialog(mProgressDialog,getString(R.string
                .task_please_wait));

        String requestUrl = ApiRequests.organizationListRequest(email,
                Utils.getAppVersionCode(getActivity()));
        VolleyRequests.getInstance(getActivity()).requestOrganizationList
                (requestUrl, this, this);

        Utils.hideKeypad(getActivity());
    }

    private void fetchAccountList() {
        ArrayList<String> emailList = new ArrayList<>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            // Only account names matching the platform email pattern are offered, and the contains
            // check drops duplicates when several accounts share one address.
            if (emailPattern.matcher(account.name).matches()) {
                if(!emailList.contains(account.name))
                    emailList.add(account.name);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_item, emailList);

        // A threshold of 1 shows suggestions after the first typed character.
        etEmail.setThreshold(1);

        etEmail.setAdapter(adapter);
    }
    //------------------------- listeners ------------------------------//

    @OnClick(R.id.btnContinue)
    public void onContinueClick() {
        // The text is sent as typed, untrimmed; onTextChanged disables the button whenever the
        // current text fails the email check.
        requestOrganizationList(etEmail.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        btnContinue.setEnabled(Validator.isValidEmail(charSequence));
        // The error hint follows the button state, so it is cleared exactly when the address
        // passes the check.
        etEmail.setError(btnContinue.isEnabled() ? null : getString(R.string.error_invalid_email));
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley can answer after the fragment is detached, and getActivity and getString need an
        // attached activity, so nothing runs then.
        if (isAdded()) {
            Utils.dismissProgressDialog(mProgressDialog);
            Snackbar.make(btnContinue, VolleyErrorHelper.getMessage(error,
                    getActivity()), Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResponse(OrganizationListResponse response) {
        if (isAdded()) {
            Utils.dismissProgressDialog(mProgressDialog);

            if (response != null && response.isSuccess()) {
                int size = response.organizations.size();
                // For example, 3 organizations open the picker with the whole list, 1 goes
                // straight to UserLoginFragment with that organization, and 0 shows the
                // not-registered message; both replacements cast the host to LoginActivity, so
                // this fragment must live there.
                if(size > 1) {
                    ((LoginActivity) getActivity()).replaceFragment(
                            OrganizationListFragment.getInstance(mEmail, response.organizations), true,
                            true, false);
                } else if(size == 1) {
                    ((LoginActivity) getActivity()).replaceFragment(
                            UserLoginFragment.getInstance(mEmail, response.organizations.get(0)), true,
                            true, false);
                } else {
                    Snackbar.make(btnContinue, "You are not registered with any company!",
                            Snackbar.LENGTH_SHORT).show();
                }
            } else {
                // A failed or null response shows the server's apiMessage when there is one,
                // otherwise the generic error string.
                Snackbar.make(btnContinue, response != null && response.apiMessage != null ?
                                response.apiMessage : getString(R.string.error_general),
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
