package com.lordalor.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordalor.R;

/**
 * Last page of team creation: tells the user to follow the link e-mailed to them
 */
public class CreateTeamConfirmationFragment extends BaseFragment
{
    public CreateTeamConfirmationFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_create_team_confirmation, container, false);
        mTitle = getString(R.string.title_create_team);
        return rootView;
    }
}
