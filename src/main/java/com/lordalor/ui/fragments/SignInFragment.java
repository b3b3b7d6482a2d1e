/*
 * Shows the first login page, sets its title to the app name, and has two buttons. Sign in moves
 * LoginActivity to the e-mail page; create team opens SignUpTeamActivity.
 */
package com.lordalor.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lordalor.R;
import com.lordalor.ui.activities.LoginActivity;
import com.lordalor.ui.activities.SignUpTeamActivity;

/**
 * First page of the login screen: sign in to a team, or create a new one
 */
public class SignInFragment extends BaseFragment
{
    public SignInFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        init(rootView);
        return rootView;
    }

    private void init(View rootView)
    {
        ButterKnife.bind(this, rootView);
        // Stored for the host to show in its toolbar.
        mTitle = getString(R.string.app_name);
    }

    //------------------------- listeners ------------------------------//

    @OnClick(R.id.btnSignIn)
    public void onSignInClick()
    {
        ((LoginActivity) getActivity()).replaceFragment(new SignInEmailFragment(), true, true, false);
    }

    /**
     * Starts a separate activity instead of a page inside LoginActivity, so Back from sign-up
     * returns to this page.
     */
    @OnClick(R.id.btnCreateTeam)
    public void onCreateTeamClick()
    {
        startActivity(new Intent(getActivity(), SignUpTeamActivity.class));
    }
}
