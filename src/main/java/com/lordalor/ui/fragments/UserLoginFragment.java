/*
 * Shows the password step of the login for an e-mail and organization passed in through the
 * fragment arguments. getInstance packs both values into a Bundle, and onCreateView binds the
 * views and reads them back. The sign-in button is turned on or off as the password field gains or
 * loses text. A sign-in click hands e-mail, password and organization to the hosting
 * LoginActivity, and the forgot-password link opens ForgotPasswordActivity with the organization
 * as an extra.
 */
package com.lordalor.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lordalor.R;
import com.lordalor.models.Organization;
import com.lordalor.ui.activities.ForgotPasswordActivity;
import com.lordalor.ui.activities.LoginActivity;
import com.lordalor.widgets.CFButton;
import com.lordalor.widgets.CFEditText;

/**
 * Password page of the login screen, for one e-mail in one team
 */
public class UserLoginFragment extends BaseFragment implements TextWatcher
{
    @Bind(R.id.etPassword)
    CFEditText etPassword;

    @Bind(R.id.btnSignIn)
    CFButton btnSignIn;

    private String mEmail;
    private Organization mOrganization;

    public UserLoginFragment()
    {
    }

    /**
     * Create the fragment through this factory: init() reads the "email" and "org" keys set here,
     * and with the bare constructor getArguments() is null, so init() would throw.
     */
    public static UserLoginFragment getInstance(String email, Organization organization)
    {
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putParcelable("org", organization);

        UserLoginFragment fragment = new UserLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_user_login, container, false);
        init(rootView);
        return rootView;
    }

    private void init(View rootView)
    {
        // Binding must come before the listener is added below, since etPassword stays null until
        // ButterKnife fills it.
        ButterKnife.bind(this, rootView);

        mEmail = getArguments().getString("email");
        mOrganization = getArguments().getParcelable("org");
        // The organization's name becomes the title, or null when no organization was passed.
        mTitle = mOrganization != null ? mOrganization.name : null;

        etPassword.addTextChangedListener(this);
    }

    //------------------------- listeners ------------------------------//

    @OnClick(R.id.btnSignIn)
    public void onSignInClick()
    {
        // Falls back to an empty password when the field has no Editable.
        String password = etPassword.getText() != null ? etPassword.getText().toString() : "";
        ((LoginActivity) getActivity()).initLogin(mEmail, password, mOrganization);
    }

    @OnClick(R.id.tvForgotPassword)
    public void onForgotPasswordClick()
    {
        Intent i = new Intent(getActivity(), ForgotPasswordActivity.class);
        i.putExtra("org", mOrganization);
        startActivity(i);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
        // Runs on every edit, so clearing the field disables the button again.
        btnSignIn.setEnabled(!TextUtils.isEmpty(charSequence));
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
    }
}
