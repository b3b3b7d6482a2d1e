/*
 * Runs the settings screen: it binds its views, shows the app version, and fills a vertical list
 * with seven fixed entries whose ids drive the tap handler. Tapping an entry opens another screen,
 * a web page or the store listing, or a dialog. The wallpaper flow runs in three steps: pick an
 * image, crop it to the screen's aspect ratio into the cache directory, then store the cropped
 * file's path as the chat background through SPManager. onActivityResult links those steps
 * together. Logout goes through a confirmation dialog first.
 */
package com.lordalor.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.soundcloud.android.crop.Crop;
import com.lordalor.R;
import com.lordalor.interfaces.OnItemSelectedListener;
import com.lordalor.models.MyCreds;
import com.lordalor.models.SettingsItem;
import com.lordalor.ui.adapters.SettingsAdapter;
import com.lordalor.utils.SPManager;
import com.lordalor.utils.Utils;
import com.lordalor.widgets.CFTextView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements OnItemSelectedListener {

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.rvSettings)
    RecyclerView rvSettings;
    @Bind(R.id.tvAppVersion)
    CFTextView tvAppVersion;

    /**
     * Backing list for the adapter. populateSettings appends to it, so it holds seven items only
     * while populateSettings runs once, which is what init does from onCreate.
     */
    private ArrayList<SettingsItem> mSettingsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        init();
    }

    private void init() {
        // Binding has to follow setContentView, because the views are looked up in the inflated
        // layout. It also has to come before any use of toolbar, tvAppVersion or rvSettings below.
        ButterKnife.bind(SettingsActivity.this);
        configureToolbar(toolbar, getString(R.string.title_settings), true);

        tvAppVersion.setText(Utils.getAppVersion(SettingsActivity.this));

        LinearLayoutManager layoutManager = new LinearLayoutManager(SettingsActivity.this);
        rvSettings.setLayoutManager(layoutManager);
        rvSettings.setHasFixedSize(false);
        rvSettings.setItemAnimator(new DefaultItemAnimator());
        // Draws a horizontal divider between rows using the divider color and size resources.
        rvSettings.addItemDecoration(new HorizontalDividerItemDecoration.Builder(SettingsActivity.this)
                .color(ContextCompat.getColor(SettingsActivity.this, R.color.dividerColor))
                .sizeResId(R.dimen.divider_size)
                .build());

        populateSettings();
    }

    /**
     * Builds the entries in display order, and each id must match a case in onItemSelected or its
     * row does nothing when tapped. Only the notifications entry uses the CHECKBOX type; every
     * other entry is SIMPLE. The adapter reports taps back to this activity as its listener.
     */
    private void populateSettings() {
        SettingsItem pItem = new SettingsItem();
        pItem.id = R.id.profile;
        pItem.icon = R.drawable.ic_settings_profile;
        pItem.title = getString(R.string.label_profile);
        pItem.type = SettingsItem.ItemType.SIMPLE;
        mSettingsList.add(pItem);

        SettingsItem cpItem = new SettingsItem();
        cpItem.id = R.id.changePassword;
        cpItem.icon = R.drawable.ic_settings_password;
        cpItem.title = getString(R.string.label_change_password);
        cpItem.type = SettingsItem.ItemType.SIMPLE;
        mSettingsList.add(cpItem);

        SettingsItem rtaItem = new SettingsItem();
        rtaItem.id = R.id.rateApp;
        rtaItem.icon = R.drawable.ic_settings_rate_app;
        rtaItem.title = getString(R.string.label_rate_this_app);
        rtaItem.type = SettingsItem.ItemType.SIMPLE;
        mSettingsList.add(rtaItem);

        SettingsItem ppItem = new SettingsItem();
        ppItem.id = R.id.privacyPolicy;
        ppItem.icon = R.drawable.ic_settings_privacy_policy;
        ppItem.title = getString(R.string.label_privacy_policy);
        ppItem.type = SettingsItem.ItemType.SIMPLE;
        mSettingsList.add(ppItem);

        SettingsItem notificationItem = new SettingsItem();
        notificationItem.id = R.id.notifications;
        notificationItem.icon = R.drawable.ic_settings_notification;
        notificationItem.title = getString(R.string.label_notification);
        notificationItem.type = SettingsItem.ItemType.CHECKBOX;
        mSettingsList.add(notificationItem);

        SettingsItem wallpaperItem = new SettingsItem();
        wallpaperItem.id = R.id.wallpaper;
        wallpaperItem.icon = R.drawable.ic_settings_wallpaper;
        wallpaperItem.title = getString(R.string.label_wallpaper);
        wallpaperItem.type = SettingsItem.ItemType.SIMPLE;
        mSettingsList.add(wallpaperItem);

        SettingsItem logoutItem = new SettingsItem();
        logoutItem.id = R.id.logout;
        logoutItem.icon = R.drawable.ic_settings_logout;
        logoutItem.title = getString(R.string.label_logout);
        logoutItem.type = SettingsItem.ItemType.SIMPLE;
        mSettingsList.add(logoutItem);

        SettingsAdapter adapter = new SettingsAdapter(SettingsActivity.this, mSettingsList);
        adapter.setOnItemSelectedListener(this);
        rvSettings.setAdapter(adapter);
    }

    /**
     * Starts the crop step for the picked image and always writes the result to the same file name
     * in the app's cache directory.
     */
    private void beginCrop(Uri source) {
        String fileName = "wh_wallpaper.jpg";
        Uri destination = Uri.fromFile(new File(this.getCacheDir(), fileName));

        int[] dimen = Utils.getRealSize(this);
        int width = dimen[0];
        int height = dimen[1];

        // reduce the screen size to its simplest aspect ratio
        int factor = Utils.findGCD(width, height);
        // For example, a 1080 by 1920 screen has a GCD of 120, which gives an aspect of 9 by 16.
        // The output is also capped at the full screen size.
        int aspectX = width / factor;
        int aspectY = height / factor;

        Crop.of(source, destination).withMaxSize(width, height).withAspect(aspectX, aspectY).start(SettingsActivity.this);
    }

    /**
     * Handles the crop result. On success the output file's path is saved as the chat background,
     * but only if that file exists. On a crop error the error's message is shown. Any other result
     * code, such as a cancel, is ignored.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(result);
            File file = new File(uri.getPath());
            if (file.exists()) {
                SPManager.getInstance(this).setChatBackgroundImagePath(file.getPath());
                Toast.makeText(this, getString(R.string.label_wallpaper_changed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "File not found, select other image", Toast.LENGTH_SHORT).show();
            }

        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers change or remove. The which index follows the order of options, so 0 starts the image
     * picker, whose result arrives in onActivityResult, and 1 clears the stored path by setting it
     * to null.
     */
    private void showWallpaperDialog() {
        String[] options = {getString(R.string.label_change), getString(R.string.label_remove)};

        AlertDialog d = new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogStyle)
                .setTitle(getString(R.string.title_select_action))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Crop.pickImage(SettingsActivity.this);
                                break;
                            case 1:
                                SPManager.getInstance(SettingsActivity.this).setChatBackgroundImagePath(null);
                                Toast.makeText(SettingsActivity.this, getString(R.string.label_wallpaper_removed), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }).create();
        d.show();
    }

    /**
     * Asks before logging out. The dialog can't be dismissed with back or an outside tap, No only
     * closes it, and Yes calls the inherited logout.
     */
    public void showConfirmLogoutDialog() {
        AlertDialog d = new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogStyle)
                .setTitle(getString(R.string.title_alert))
                .setMessage(getString(R.string.label_confirm_logout))
                .setPositiveButton(getString(R.string.label_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton(getString(R.string.label_no), null)
                .setCancelable(false)
                .create();
        d.show();
    }

    @Override
    public void onItemSelected(Object selectedItem) {
        // Items come from the adapter built in populateSettings, so the cast expects a
        // SettingsItem. The switch dispatches on the resource id set there, and an unmatched id
        // does nothing.
        SettingsItem item = (SettingsItem) selectedItem;
        switch (item.id) {
            case R.id.profile:
                MyCreds creds = MyCreds.getInstance(SettingsActivity.this);
                // The profile screen opens only when credentials exist, and it receives the
                // current user's id as the userId extra.
                if (creds != null) {
                    Intent i = new Intent(SettingsActivity.this, UserProfileActivity.class);
                    i.putExtra("userId", creds.mUserId);
                    startActivity(i);
                }
                break;
            case R.id.changePassword:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.rateApp:
                Utils.redirectToGooglePlayStore(SettingsActivity.this);
                break;
            case R.id.privacyPolicy:
                Utils.openUrl(SettingsActivity.this, "http://www.app.example/privacy-policy.html");
                break;
            case R.id.notifications:
                startActivity(new Intent(SettingsActivity.this, NotificationActivity.class));
                break;
            case R.id.wallpaper:
                showWallpaperDialog();
                break;
            case R.id.logout:
                showConfirmLogoutDialog();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar's up arrow arrives as android.R.id.home and is treated like the back button;
        // every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Links the wallpaper steps. A successful pick starts the crop, and a cancelled pick does
        // nothing. A crop result is passed on whatever its result code, because handleCrop
        // separates success from error and cancel.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            beginCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }
    }

}
