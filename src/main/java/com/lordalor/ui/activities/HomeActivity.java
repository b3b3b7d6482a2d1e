package com.lordalor.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.models.MyCreds;
import com.lordalor.models.User;

import java.util.ArrayList;

/**
 * Main screen of a signed-in user, the place chats are opened from
 */
public class HomeActivity extends BaseActivity
{
    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.appBarLayout)
    AppBarLayout appBarLayout;
    @Bind(R.id.viewPager)
    ViewPager mViewPager;
    @Bind(R.id.tabLayout)
    TabLayout mTabLayout;
    @Bind(R.id.fabAddMember)
    FloatingActionButton fabAddMember;

    // Valid members of the team, shared with the team tab
    public ArrayList<User> mTeamList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        init();
    }

    private void init()
    {
        ButterKnife.bind(this);

        MyCreds creds = MyCreds.getInstance(this);
        configureToolbar(toolbar, creds != null ? creds.mOrgName : null, false);

        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        mTeamList.addAll(sqlManager.getOrganizationMemberList(true, null));
        sqlManager.closeDatabase();
    }

    /**
     * Opens the conversation screen of a chat
     *
     * @param chatId   group id (type 1) or contact id (type 2)
     * @param chatType 1 for a group, 2 for a contact
     */
    public void startChatActivity(long chatId, int chatType)
    {
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("chat_id", chatId);
        i.putExtra("chat_type", chatType);
        i.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
        startActivity(i);
    }

    @OnClick(R.id.fabAddMember)
    public void onAddMemberClick()
    {
        // Inviting a member (AddMemberDialogBuilder) is wired with the rest of the home screen's jobs
    }
}
