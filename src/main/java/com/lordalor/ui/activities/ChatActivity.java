package com.lordalor.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.widgets.CFEditText;

import java.util.List;

/**
 * Conversation screen of one group (chat type 1) or contact (chat type 2) chat
 */
public class ChatActivity extends BaseActivity
{
    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.rvMessages)
    RecyclerView rvMessages;
    @Bind(R.id.rvSuggestions)
    RecyclerView rvSuggestions;
    @Bind(R.id.rlSuggestions)
    RelativeLayout rlSuggestions;
    @Bind(R.id.progressBar)
    ProgressBar progressBar;
    @Bind(R.id.pbLoading)
    ProgressBar pbLoading;
    @Bind(R.id.ivAttachFromFiles)
    ImageView ivAttachFromFiles;
    @Bind(R.id.ivSend)
    ImageView ivSend;
    @Bind(R.id.etMessage)
    CFEditText etMessage;
    @Bind({R.id.etMessage, R.id.ivAttachFromFiles, R.id.ivSend})
    List<View> inputUIList;

    private long mChatId;
    private int mChatType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        init();
    }

    private void init()
    {
        ButterKnife.bind(this);

        mChatId = getIntent().getLongExtra("chat_id", 0);
        mChatType = getIntent().getIntExtra("chat_type", 0);

        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        String title = sqlManager.getChatTitle(mChatId, mChatType);
        sqlManager.closeDatabase();

        configureToolbar(toolbar, title, true);
    }

    @OnClick(R.id.ivAttachFromFiles)
    public void onAttachmentClick(View view)
    {
        // Sending files (UploadSourceOptionBuilder, ObserverService) is wired with the chat screen's jobs
    }

    @OnClick(R.id.ivSend)
    public void onSendClick()
    {
        // Sending messages is wired with the chat screen's jobs
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        if (item.getItemId() == android.R.id.home)
        {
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
