/*
 * Shows and edits the notification preferences: a master switch and three options (conversation
 * tones, contact notifications, group notifications), each stored through SPManager. The master
 * switch drives toggleAll, which writes all four preferences, updates the controls and enables or
 * disables the options as a group. Changing the switch also sets the mute state of every chat in
 * the database on a background thread and broadcasts the change. Tapping an option row flips just
 * that preference, and for contacts or groups also mutes or unmutes that chat type. Views must be
 * bound in init before any of this runs.
 */
package com.lordalor.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Chat;
import com.lordalor.utils.Broadcasts;
import com.lordalor.utils.SPManager;

import java.util.List;

public class NotificationActivity extends BaseActivity {

    @Bind(R.id.toolbar)
    Toolbar toolbar;

    @Bind(R.id.swAction)
    Switch swNotification;

    @Bind(R.id.cbNotificationTones)
    CheckBox cbNotificationTones;

    @Bind(R.id.cbContactNotification)
    CheckBox cbContactNotification;

    @Bind(R.id.cbGroupNotification)
    CheckBox cbGroupNotification;

    /**
     * Same views as the three checkbox fields, grouped so ButterKnife.apply can enable or disable
     * them together.
     */
    @Bind({R.id.cbNotificationTones,
            R.id.cbContactNotification, R.id.cbGroupNotification})
    List<CheckBox> cbList;

    @Bind({R.id.llConversationTones,
            R.id.llContactNotifications, R.id.llGroupNotifications})
    List<LinearLayout> llLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        init();
    }

    private void init() {
        // Binding must come first: toolbar and every control stay null until it runs.
        ButterKnife.bind(this);

        configureToolbar(toolbar, getString(R.string.title_notificaion_settings), true);

        SPManager spManager = SPManager.getInstance(this);
        // With push off, toggleAll(false) rewrites all three option preferences to false and
        // disables the options, so no sub-option shows as on under a master switch that is off.
        if (!spManager.isPushNotificationOn()) {
            toggleAll(false);
        } else {
            swNotification.setChecked(spManager.isPushNotificationOn());
            cbNotificationTones.setChecked(spManager.isNotificationToneOn());
            cbContactNotification.setChecked(spManager.isContactNotificationOn());
            cbGroupNotification.setChecked(spManager.isGroupNotificationOn());
        }

        // The listener is attached only after the initial setChecked calls, so restoring saved
        // state does not trigger toggleAll or start a mute thread.
        swNotification.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    private ButterKnife.Action<CheckBox> DISABLE_CBS = new ButterKnife.Action<CheckBox>() {
        @Override
        public void apply(CheckBox cb, int i) {
            cb.setEnabled(false);
        }
    };

    private ButterKnife.Action<CheckBox> ENABLE_CBS = new ButterKnife.Action<CheckBox>() {
        @Override
        public void apply(CheckBox cb, int i) {
            cb.setEnabled(true);
        }
    };

    /**
     * Rows are made unclickable when push is off; onOptionClick also checks the stored push flag,
     * so a tap that still arrives changes nothing.
     */
    private ButterKnife.Action<LinearLayout> DISABLE_LL = new ButterKnife.Action<LinearLayout>() {
        @Override
        public void apply(LinearLayout view, int index) {
            view.setClickable(false);
        }
    };

    private ButterKnife.Action<LinearLayout> ENABLE_LL = new ButterKnife.Action<LinearLayout>() {
        @Override
        public void apply(LinearLayout view, int index) {
            view.setClickable(true);
        }
    };

    /**
     * Sets the master flag and all three options to the same value, so turning push back on
     * switches every option on regardless of earlier individual choices. Each preference is stored
     * before its control is updated, and the checkboxes and rows are enabled or disabled last.
     */
    private void toggleAll(boolean isEnabled) {
        SPManager spManager = SPManager.getInstance(this);

        spManager.setPushNotificationStatus(isEnabled);
        // The listener is removed around setChecked because the listener itself calls toggleAll;
        // without this, a change here could re-enter and start another mute thread and broadcast.
        swNotification.setOnCheckedChangeListener(null);
        swNotification.setChecked(isEnabled);
        swNotification.setOnCheckedChangeListener(onCheckedChangeListener);

        spManager.setNotificationTone(isEnabled);
        cbNotificationTones.setChecked(isEnabled);

        spManager.setContactNotificationStatus(isEnabled);
        cbContactNotification.setChecked(isEnabled);

        spManager.setGroupNotificationStatus(isEnabled);
        cbGroupNotification.setChecked(isEnabled);

        ButterKnife.apply(cbList, isEnabled ? ENABLE_CBS : DISABLE_CBS);
        ButterKnife.apply(llLists, isEnabled ? ENABLE_LL : DISABLE_LL);
    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Mute state is the inverse of the switch: isChecked false gives isMuted true for
            // Chat.ANY. The thread runs asynchronously, so the broadcast may go out before the
            // database update finishes.
            toggleAll(isChecked);
            //toggle mute on all chat messages
            new ToggleChatMuteStatus(NotificationActivity.this,
                    !isChecked, Chat.ANY).start();
            Broadcasts.getInstance(NotificationActivity.this)
                    .broadcastMassMuteToggle(!isChecked, Chat.ANY);
        }
    };

    @OnClick({R.id.llConversationTones,
            R.id.llContactNotifications,
            R.id.llGroupNotifications})
    public void onOptionClick(View view) {
        SPManager spManager = SPManager.getInstance(this);
        // Taps are ignored while push is off. Each case reads the stored value, inverts it, stores
        // it and mirrors it in the checkbox; for example contact notifications that were on become
        // false, and the CONTACT thread then runs with isMuted true.
        if (spManager.isPushNotificationOn()) {
            switch (view.getId()) {
                // Conversation tones only change the preference and checkbox; no chats are muted.
                case R.id.llConversationTones:
                    boolean isNotificationToneOn = !spManager.isNotificationToneOn();
                    spManager.setNotificationTone(isNotificationToneOn);
                    cbNotificationTones.setChecked(isNotificationToneOn);
                    break;

                case R.id.llContactNotifications:
                    boolean isContactNotificationOn = !spManager.isContactNotificationOn();
                    spManager.setContactNotificationStatus(isContactNotificationOn);
                    cbContactNotification.setChecked(isContactNotificationOn);
                    //toggle mute on all contact messages
                    new ToggleChatMuteStatus(NotificationActivity.this,
                            !isContactNotificationOn, Chat.CONTACT).start();
                    Broadcasts.getInstance(NotificationActivity.this)
                            .broadcastMassMuteToggle(!isContactNotificationOn, Chat.CONTACT);
                    break;

                case R.id.llGroupNotifications:
                    boolean isGroupNotificationOn = !spManager.isGroupNotificationOn();
                    spManager.setGroupNotificationStatus(isGroupNotificationOn);
                    cbGroupNotification.setChecked(isGroupNotificationOn);
                    //toggle mute on all group messages
                    new ToggleChatMuteStatus(NotificationActivity.this,
                            !isGroupNotificationOn, Chat.GROUP).start();
                    Broadcasts.getInstance(NotificationActivity.this)
                            .broadcastMassMuteToggle(!isGroupNotificationOn, Chat.GROUP);
                    break;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // The toolbar's home (up) button behaves like the back key; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Runs the database mute update off the main thread; it keeps the passed context, which here
     * is the activity.
     */
    private static class ToggleChatMuteStatus extends Thread {
        private final Context context;
        private final boolean isMuted;
        private final int chatType;

        public ToggleChatMuteStatus(Context context, boolean isMuted, int chatType) {
            this.context = context;
            this.isMuted = isMuted;
            this.chatType = chatType;
        }

        @Override
        public void run() {
            super.run();
            SqlManager sqlManager = SqlManager.getInstance(context);
            // The database is opened and closed around the single update within this thread.
            sqlManager.openDatabase();
            sqlManager.toggleMuteForAllChats(isMuted, chatType);
            sqlManager.closeDatabase();
        }
    }
}
