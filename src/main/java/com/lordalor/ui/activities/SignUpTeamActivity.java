/*
 * Hosts the team sign-up pages inside one content frame, with the toolbar's Up arrow working like
 * Back. onCreate sets the layout, binds the toolbar and shows the first page. Later pages come in
 * through replaceFragment, which can add the page to the back stack and slide it in.
 */
package com.lordalor.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.ui.fragments.BaseFragment;
import com.lordalor.ui.fragments.SignUpTeamFragment;

/**
 * Hosts the create-a-team pages: the sign-up form, then its confirmation
 */
public class SignUpTeamActivity extends BaseActivity
{
    @Bind(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView has to run before init, because ButterKnife.bind looks up the toolbar in
        // the content view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_team);
        init();
    }

    private void init()
    {
        ButterKnife.bind(this);
        configureToolbar(toolbar, getString(R.string.title_create_team), true);
        // The first page is kept off the back stack, so pressing Back on it closes the activity
        // and doesn't leave an empty frame.
        replaceFragment(new SignUpTeamFragment(), false, false, false);
    }

    /**
     * A null fragment does nothing. Animations apply only when animated is true. pop picks
     * reversed slides so a forward page can look like it is going back.
     */
    public void replaceFragment(BaseFragment fragment, boolean addToBackStack, boolean animated, boolean pop)
    {
        if (fragment != null)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (addToBackStack)
            {
                ft.addToBackStack(null);
            }

            if (animated)
            {
                if (!pop)
                {
                    // The four animations are the enter and exit for this change, then the enter
                    // and exit used when the back stack later pops it.
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                }

                // Reversing default pop animations
                else
                {
                    // Only enter and exit are given here, so popping this change back has no
                    // custom animation.
                    ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }

            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        if (item.getItemId() == android.R.id.home)
        {
            // Up pops the last back-stack page, or closes the activity if there is none.
            onBackPressed();
            handled = true;
        }

        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
