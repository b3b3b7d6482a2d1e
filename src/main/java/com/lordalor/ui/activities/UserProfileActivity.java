/*
 * Shows one user's profile, loaded from the local database by the "userId" intent extra. When that
 * user is the signed-in one, it also lets them edit their name and about text and replace their
 * avatar. For anyone else, the button opens the chat with that contact. Avatar changes take this
 * path: a source dialog, a gallery pick or camera capture, a square crop into the cache directory,
 * an S3 upload with public-read access, and then updateDetails, which sends the new URL to the
 * backend through Volley. Text edits go from editProfile to updateDetails. Both paths end in
 * EditProfileResponseListener, which writes the sent values to the local database and refreshes
 * the views. mIsEditMode, mIsAvatarUpdating and the pending avatar file fields are shared by these
 * steps.
 */
package com.lordalor.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableTransfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.internal.S3ProgressListener;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.soundcloud.android.crop.Crop;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.interfaces.LengthUpdateListener;
import com.lordalor.models.Chat;
import com.lordalor.models.EditProfileResponse;
import com.lordalor.models.MyCreds;
import com.lordalor.models.User;
import com.lordalor.network.ApiRequests;
import com.lordalor.network.VolleyErrorHelper;
import com.lordalor.network.VolleyRequests;
import com.lordalor.s3.S3Helper;
import com.lordalor.utils.MediaUtils;
import com.lordalor.utils.TextLimitWatcher;
import com.lordalor.utils.TypefaceCache;
import com.lordalor.utils.Utils;
import com.lordalor.utils.Validator;
import com.lordalor.widgets.CFEditText;
import com.lordalor.widgets.CFTextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Implements LengthUpdateListener so the TextLimitWatcher attached in init can report the about
 * text's length back to the badge.
 */
public class UserProfileActivity extends BaseActivity implements LengthUpdateListener {

    /**
     * Matched in onRequestPermissionsResult to resume the avatar flow once storage permission is
     * answered.
     */
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 1;

    @Bind(R.id.ctlHeader)
    CollapsingToolbarLayout ctlHeader;
    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.ivAvatar)
    SimpleDraweeView ivAvatar;
    @Bind(R.id.etFirstName)
    CFEditText etFirstName;
    @Bind(R.id.etLastName)
    CFEditText etLastName;
    @Bind(R.id.etAbout)
    CFEditText etAbout;
    @Bind(R.id.tvAboutMeLength)
    CFTextView tvAboutMeLength;
    @Bind(R.id.fabMessage)
    FloatingActionButton fabMessage;
    /**
     * Groups the three editable fields so DISABLE_FIELDS and ENABLE_FIELDS can switch them all in
     * one ButterKnife.apply call.
     */
    @Bind({R.id.etFirstName, R.id.etLastName, R.id.etAbout})
    List<CFEditText> inputFieldList;
    /**
     * Holds only the length badge, which is visible only while mIsEditMode is true.
     */
    @Bind(R.id.tvAboutMeLength)
    List<View> editUiList;
    @Bind(R.id.pbAvatar)
    ProgressBar pbAvatar;

    /**
     * Created only for text edits made in edit mode; avatar updates show pbAvatar instead.
     */
    private ProgressDialog mProgressDialog;
    private User mUser;
    private boolean mIsEditMode;
    /**
     * Set when an upload starts. It stays true until the upload fails, the backend rejects the
     * change, there is nothing to send, or Fresco finishes loading the new image. While it is
     * true, avatar clicks and further uploads are ignored.
     */
    private boolean mIsAvatarUpdating;
    private int mMaxAboutMeLength;
    /**
     * Set from the crop result in handleCrop and read by uploadNewAvatar.
     */
    private Uri mNewAvatarUri; //The newly selected avatar
    /**
     * Returned by Utils.openCamera. It is read when the capture result arrives and deleted by
     * flushFiles.
     */
    private File mNewAvatarFile; //The file a camera capture is written to

    // --------------------------------- Life Cycle Methods Start --------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // init must run after setContentView, because ButterKnife binds fields from the inflated
        // layout.
        init();
    }
    // --------------------------------- Life Cycle Methods End --------------------------------------

    private void init() {
        // Binding comes first; every later step here dereferences the bound views.
        ButterKnife.bind(this);

        ctlHeader.setCollapsedTitleTextColor(Color.WHITE);
        ctlHeader.setExpandedTitleColor(Color.WHITE);
        ctlHeader.setExpandedTitleTextAppearance(R.style.ProfileHeaderStyle);
        ctlHeader.setExpandedTitleTypeface(TypefaceCache.fetchTypeface(this, getString(R.string.roboto_medium)));

        // The limit comes from resources and is shared by the watcher and the "length/max" badge
        // text.
        mMaxAboutMeLength = getResources().getInteger(R.integer.max_about_me_length);
        etAbout.addTextChangedListener(new TextLimitWatcher(etAbout, mMaxAboutMeLength, this));

        // Loads the user from the database; the UI setup above does not depend on the user.
        populateData();
    }

    private void populateData() {
        SqlManager sqlManager = SqlManager.getInstance(this);
        sqlManager.openDatabase();
        // A missing extra yields id 0. If no profile is found, mUser stays null and the button and
        // avatar handlers do nothing.
        mUser = sqlManager.getUserProfile(getIntent().getLongExtra("userId", 0L));
        sqlManager.closeDatabase();

        MyCreds creds = MyCreds.getInstance(this);
        // Returning here leaves the fields empty and the button icon unset.
        if (mUser == null || creds == null) return;

        configureToolbar(toolbar, mUser.getFullName(), true);
        populateAvatar();
        populateTextFields();

        // Comparing the signed-in id with the profile id decides own-profile mode; the same check
        // gates onFabClick and onAvatarClick.
        fabMessage.setImageResource(creds.mUserId == mUser.id ? R.drawable.ic_mode_edit : R.drawable.ic_chat);

        // Starts in view mode: fields read-only, length badge gone.
        ButterKnife.apply(inputFieldList, DISABLE_FIELDS);
        ButterKnife.apply(editUiList, HIDE_EDIT_UI);
    }

    /**
     * Also called from onBackPressed to discard unsaved edits, and after a successful save. Null
     * values become empty strings, and the badge counts the trimmed about text.
     */
    private void populateTextFields() {
        ctlHeader.setTitle(mUser.getFullName());
        etFirstName.setText(mUser.firstName != null ? mUser.firstName.trim() : "");
        etLastName.setText(mUser.lastName != null ? mUser.lastName.trim() : "");

        String about = mUser.about != null ? mUser.about.trim() : "";
        etAbout.setText(about);
        updateAboutMeLengthBadge(about.length());
    }

    private void populateAvatar() {
        // A null encoded URL clears the image instead of parsing an empty URI.
        String avatarUrl = Utils.encodeAvatarUrl(mUser.avatarUrl);
        Uri uri = avatarUrl != null ? Uri.parse(avatarUrl) : null;
        ivAvatar.setImageURI(uri);
    }


    /**
     * Deletes the camera capture file if one exists and forgets the cropped URI. It runs after a
     * failed upload, a backend error, or a successful avatar update.
     */
    private void flushFiles() {
        if (mNewAvatarFile != null && mNewAvatarFile.exists()) {
            mNewAvatarFile.delete();
            mNewAvatarFile = null;
        }
        mNewAvatarUri = null;
    }

    /**
     * Returns without feedback if there are no credentials, an upload is already running, or the
     * cropped file no longer exists. The S3 key and the final avatar URL are both built from the
     * org id and the file's name, so the public-read URL later sent to the backend points at the
     * uploaded object.
     */
    private void uploadNewAvatar() {
        final MyCreds creds = MyCreds.getInstance(this);
        if (creds == null || mIsAvatarUpdating) return;

        final File avatarFile = new File(mNewAvatarUri.getPath());
        if (!avatarFile.exists()) return;

        mIsAvatarUpdating = true;
        pbAvatar.setVisibility(View.VISIBLE);
        TransferManager transferManager = S3Helper.getInstance().getTransferManager(this);
        PutObjectRequest request = new PutObjectRequest("lordalor",
                S3Helper.getUserAvatarUploadPath(creds.mOrgId, avatarFile.getName()), avatarFile)
                .withCannedAcl(CannedAccessControlList.PublicRead);
        final Upload upload = transferManager.upload(request);
        // The transfer manager reports progress off the UI thread, so each handled event hops back
        // with runOnUiThread before touching views or fields.
        upload.addProgressListener(new S3ProgressListener() {
            // Left empty; only the completion and failure events are used.
            @Override
            public void onPersistableTransfer(PersistableTransfer persistableTransfer) {
            }

            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                // Other event codes, such as started or bytes transferred, match no case and are
                // ignored.
                switch (progressEvent.getEventCode()) {
                    case ProgressEvent.COMPLETED_EVENT_CODE: {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String newAvatarUrl = S3Helper.getFormattedAvatarUrl(creds.mOrgId,
                                        avatarFile.getName());
                                // Passing null for the three text values makes updateDetails skip
                                // them, so this request carries only the avatar key. pbAvatar and
                                // mIsAvatarUpdating are not cleared here but by the response
                                // listeners.
                                updateDetails(null, null, null, newAvatarUrl);
                            }
                        });
                        break;
                    }
                    // Failure and cancellation share one path: reset the flag and spinner, tell
                    // the user, and discard the pending files.
                    case ProgressEvent.FAILED_EVENT_CODE:
                    case ProgressEvent.CANCELED_EVENT_CODE: {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsAvatarUpdating = false;
                                pbAvatar.setVisibility(View.INVISIBLE);
                                Toast.makeText(UserProfileActivity.this,
                                        "Unable to upload avatar, please try again.",
                                        Toast.LENGTH_SHORT).show();
                                flushFiles();
                            }
                        });
                        break;
                    }
                }
            }
        });
    }

    // API call to edit user profile
    private void editProfile() {
        // The first name is checked before the last name. If it fails, focus moves there and the
        // last name is not checked.
        final String firstName = etFirstName.getText() != null ? etFirstName.getText().toString().trim() : null;
        if (!TextUtils.isEmpty(firstName) && Validator.isValidFirstName(firstName)) {
            final String lastName = etLastName.getText() != null ? etLastName.getText().toString().trim() : null;
            if (!TextUtils.isEmpty(lastName) && Validator.isValidLastName(lastName)) {
                // The about text may be empty. If the stored value was "hi" and the field is now
                // blank, "" is sent, which clears it.
                String about = etAbout.getText() != null ? etAbout.getText().toString().trim() : "";
                updateDetails(firstName, lastName, about, null);
            } else {
                etLastName.requestFocus();
                Toast.makeText(this, getString(R.string.error_invalid_last_name), Toast.LENGTH_SHORT).show();
            }
        } else {
            etFirstName.requestFocus();
            Toast.makeText(this, getString(R.string.error_invalid_first_name), Toast.LENGTH_SHORT).show();
        }
    }

    // Use the Volley library to make request to our backend services
    private void updateDetails(String firstName, String lastName, String about, String avatarUrl) {
        // A dialog is shown only for text edits; avatar calls pass a non-null URL and rely on
        // pbAvatar.
        if (mIsEditMode && avatarUrl == null) {
            mProgressDialog = new ProgressDialog(this);
            Utils.showProgressDialog(mProgressDialog, getString(R.string.task_updating_profile));
        }

        // Holds only the fields that differ from mUser. For a stored "Ann Lee" saved as "Ann Li",
        // the map is {last_name=Li}.
        HashMap<String, String> valueMap = new HashMap<>();

        // beginCrop gives every crop a fresh file name, so a new upload's URL differs from the
        // current one and passes this check.
        if (avatarUrl != null && !avatarUrl.equals(mUser.avatarUrl)) {
            valueMap.put("avatar", avatarUrl);
        }
        // An empty name is never sent, although editProfile has already rejected empty names.
        if (!TextUtils.isEmpty(firstName) && (mUser.firstName == null
                || !mUser.firstName.equals(firstName))) {
            valueMap.put("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName) && (mUser.lastName == null
                || !mUser.lastName.equals(lastName))) {
            valueMap.put("last_name", lastName);
        }
        // A null about means the field is not part of this update (e.g. avatar only)
        if (about != null && (mUser.about == null || !mUser.about.equals(about))) {
            valueMap.put("about", about);
        }

        MyCreds creds = MyCreds.getInstance(this);
        // With nothing changed or no credentials, no request is made. The else branch clears the
        // dialog and the upload flag, and edit mode stays on.
        if (valueMap.size() > 0 && creds != null) {
            Utils.hideKeypad(this);
            String request = ApiRequests.editUserDetailRequest(creds.mOrgName, creds.mTokenId, creds.mUserId, valueMap);
            // Both callbacks receive the same map, so a successful response applies exactly the
            // values that were sent.
            VolleyRequests.getInstance(this).requestEditUserDetail(request,
                    new EditProfileResponseListener(valueMap),
                    new EditProfileErrorListener(valueMap));
        } else {
            mIsAvatarUpdating = false;
            Utils.dismissProgressDialog(mProgressDialog);
        }
    }

    @Override
    public void onLengthChanged(EditText et, int length) {
        // Keeps the badge in step with each edit reported by the watcher.
        updateAboutMeLengthBadge(length);
    }

    /**
     * Needs no extra feedback when the limit is hit; the badge already shows the count.
     */
    @Override
    public void onMaxLengthReached(EditText et) {
        // Do nothing
    }

    private void updateAboutMeLengthBadge(int length) {
        // If the resource limit were 200, a 42-character text would show "42/200".
        tvAboutMeLength.setText(length + "/" + mMaxAboutMeLength);
    }

    // Allow users to select avatar from Gallery or Camera
    private void showImageSourceOptions() {

        // The order of these labels must match the switch below: index 0 picks from the gallery,
        // index 1 opens the camera.
        CharSequence[] items = new CharSequence[]{getString(R.string.label_gallery),
                getString(R.string.label_camera)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.title_select_from));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: { //GALLERY
                        Crop.pickImage(UserProfileActivity.this);
                        break;
                    }
                    case 1: { //CAMERA
                        // The returned file is stored so onActivityResult can crop the capture
                        // once the camera returns.
                        mNewAvatarFile = Utils.openCamera(UserProfileActivity.this);
                        break;
                    }
                }
            }
        });
        builder.setCancelable(true);
        builder.create();
        builder.show();
    }

    // Begin crop selected avatar
    private void beginCrop(Uri source) {
        MyCreds creds = MyCreds.getInstance(this);
        // The user name plus current millis gives each crop a distinct name. That name becomes the
        // S3 object name, so the avatar URL changes with each upload.
        String fileName = creds.mUserName + "_" + System.currentTimeMillis() + ".jpg";
        Uri destination = Uri.fromFile(new File(getCacheDir(), fileName));
        // Crops to a square of at most 500 by 500 pixels; the result comes back through
        // onActivityResult with Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().withMaxSize(500, 500).start(this);
    }

    // Handle avatar crop
    private void handleCrop(int resultCode, Intent result) {
        // A successful crop starts the upload right away. A cancelled crop matches neither branch
        // and leaves no message.
        if (resultCode == Activity.RESULT_OK) {
            mNewAvatarUri = Crop.getOutput(result);
            uploadNewAvatar();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only flips the mode, icon, field state and badge. Text is not restored here; callers
     * repopulate it when needed.
     */
    private void toggleEditMode() {
        if (mIsEditMode) {
            mIsEditMode = false;
            ButterKnife.apply(editUiList, HIDE_EDIT_UI);
            ButterKnife.apply(inputFieldList, DISABLE_FIELDS);
            fabMessage.setImageResource(R.drawable.ic_mode_edit);
        } else {
            mIsEditMode = true;
            ButterKnife.apply(editUiList, SHOW_EDIT_UI);
            ButterKnife.apply(inputFieldList, ENABLE_FIELDS);
            fabMessage.setImageResource(R.drawable.ic_done);
        }
    }

    @OnClick(R.id.ivAvatar)
    public void onAvatarClick() {
        // Only the profile owner can change the avatar, and not while an upload is in flight.
        if (mUser != null && MyCreds.getInstance(this).mUserId == mUser.id && !mIsAvatarUpdating) {
            if (Utils.hasReadWritePermission(this)) {
                showImageSourceOptions();
            } else {
                // The dialog opens later from onRequestPermissionsResult if the permission is
                // granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSION_STORAGE);
            }
        }
    }

    @OnClick(R.id.fabMessage)
    public void onFabClick() {
        MyCreds creds = MyCreds.getInstance(this);
        if (creds == null || mUser == null) return;

        // On the owner's profile, the first tap enters edit mode and the second submits the edits.
        if (creds.mUserId == mUser.id) {
            if (mIsEditMode) {
                editProfile();
            } else {
                toggleEditMode();
            }
        } else if (mUser.contactId > 0) {
            // CLEAR_TOP returns to an existing HomeActivity, and the extras tell it which contact
            // chat to open; this screen then closes.
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("chat_id", mUser.contactId);
            intent.putExtra("chat_type", Chat.CONTACT);
            startActivity(intent);
            finish();
        } else {
            // A contactId of zero or less means there is no chat to open.
            Toast.makeText(this, "Chat not found!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_STORAGE: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showImageSourceOptions();
                } else {
                    Toast.makeText(this, getString(R.string.error_storage_permission_denied),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // A gallery pick is first copied to a file through MediaUtils, because the crop source
            // is built from that file rather than from the picked URI.
            MediaUtils.saveImage(UserProfileActivity.this, data.getData(), // uri of selected file
                    new MediaUtils.SaveMediaListener() {
                        @Override
                        public void onSaved(File file) {
                            beginCrop(Uri.fromFile(file));
                        }

                        @Override
                        public void onFailed() {
                            Toast.makeText(UserProfileActivity.this,
                                    getString(R.string.error_unable_to_fetch_media),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (mNewAvatarFile != null) {
                beginCrop(Uri.fromFile(mNewAvatarFile));
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Every crop result is passed on, including cancellations, and handleCrop decides what
            // to do.
            handleCrop(resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The toolbar's up button goes through onBackPressed, so it leaves edit mode first
                // instead of closing the screen.
                onBackPressed();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back discards unsaved text by reloading from mUser; a second back leaves
        // the screen.
        if (mIsEditMode) {
            toggleEditMode();
            populateTextFields();
        } else {
            super.onBackPressed();
        }
    }

    // Callback for profile edit api
    private class EditProfileResponseListener implements Response.Listener<EditProfileResponse> {

        /**
         * The exact values sent. Each map holds either the avatar key or text keys, never both,
         * because the two callers of updateDetails pass null for the other part.
         */
        private final HashMap<String, String> valueMap;
        private final boolean isAvatarUpdate;

        public EditProfileResponseListener(HashMap<String, String> valueMap) {
            this.valueMap = valueMap;
            this.isAvatarUpdate = valueMap.containsKey("avatar");
        }

        @Override
        public void onResponse(EditProfileResponse response) {
            if (response != null && response.isSuccess()) {
                SqlManager sqlManager = SqlManager.getInstance(UserProfileActivity.this);
                sqlManager.openDatabase();
                // Stores the accepted changes under the signed-in user's id, so a reopened profile
                // shows them.
                sqlManager.updateProfile(MyCreds.getInstance(UserProfileActivity.this).mUserId, valueMap);
                sqlManager.closeDatabase();

                if (isAvatarUpdate) {
                    // The old URL is read as a low-resolution placeholder before mUser.avatarUrl
                    // is overwritten, so the old picture stays until the new one loads.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setLowResImageRequest(mUser.avatarUrl != null ? ImageRequest.fromUri(Uri.parse(mUser.avatarUrl)) : null)
                            .setImageRequest(ImageRequest.fromUri(Uri.parse(valueMap.get("avatar"))))
                            .setOldController(ivAvatar.getController())
                            .setControllerListener(new BaseControllerListener<ImageInfo>() {
                                // pbAvatar and the upload flag are cleared only when Fresco
                                // finishes, whether the load succeeds or fails.
                                @Override
                                public void onFailure(String id, Throwable throwable) {
                                    super.onFailure(id, throwable);
                                    pbAvatar.setVisibility(View.INVISIBLE);
                                    mIsAvatarUpdating = false;
                                }

                                @Override
                                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                    super.onFinalImageSet(id, imageInfo, animatable);
                                    pbAvatar.setVisibility(View.INVISIBLE);
                                    mIsAvatarUpdating = false;
                                }
                            })
                            .build();
                    ivAvatar.setController(controller);
                    mUser.avatarUrl = valueMap.get("avatar");
                    flushFiles();
                } else {
                    if (mIsEditMode) {
                        // Leave edit mode before repopulating, so the fields go back to read-only
                        // with the saved text.
                        toggleEditMode();
                    }
                    if (valueMap.containsKey("first_name")) {
                        mUser.firstName = valueMap.get("first_name");
                    }
                    if (valueMap.containsKey("last_name")) {
                        mUser.lastName = valueMap.get("last_name");
                    }
                    if (valueMap.containsKey("about")) {
                        mUser.about = valueMap.get("about");
                    }
                    populateTextFields();
                    Utils.dismissProgressDialog(mProgressDialog);
                    Toast.makeText(UserProfileActivity.this,
                            "Profile successfully updated!",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (isAvatarUpdate) {
                mIsAvatarUpdating = false;
                pbAvatar.setVisibility(View.INVISIBLE);
            } else {
                Utils.dismissProgressDialog(mProgressDialog);
            }
        }
    }

    // Error callback for profile edit api
    private class EditProfileErrorListener implements Response.ErrorListener {

        private final HashMap<String, String> valueMap;
        private final boolean isAvatarUpdate;

        public EditProfileErrorListener(HashMap<String, String> valueMap) {
            this.valueMap = valueMap;
            this.isAvatarUpdate = valueMap.containsKey("avatar");
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Avatar errors are silent apart from the spinner; text errors keep edit mode and show
            // the message from VolleyErrorHelper.
            if (isAvatarUpdate) {
                pbAvatar.setVisibility(View.INVISIBLE);
                flushFiles();
                mIsAvatarUpdating = false;
            } else {
                Utils.dismissProgressDialog(mProgressDialog);
                Toast.makeText(UserProfileActivity.this, VolleyErrorHelper.getMessage(error, UserProfileActivity.this),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A transparent tint with disabled state makes the fields look like plain read-only text.
     */
    private ButterKnife.Action<View> DISABLE_FIELDS = new ButterKnife.Action<View>() {
        @Override
        public void apply(View view, int index) {
            view.setEnabled(false);
            Utils.tintWidget(view, Color.TRANSPARENT);
        }
    };

    /**
     * Focus and the keypad go to the first name so typing can begin at once, and the about field
     * grows to at least three lines.
     */
    private ButterKnife.Action<View> ENABLE_FIELDS = new ButterKnife.Action<View>() {
        @Override
        public void apply(View view, int index) {
            view.setEnabled(true);
            switch (view.getId()) {
                case R.id.etFirstName: {
                    view.requestFocus();
                    Utils.showKeypad((CFEditText) view, UserProfileActivity.this);
                    break;
                }
                case R.id.etAbout: {
                    ((CFEditText) view).setMinLines(3);
                    break;
                }
            }
        }
    };

    /**
     * GONE rather than INVISIBLE, so the badge takes no space in view mode.
     */
    private ButterKnife.Action<View> HIDE_EDIT_UI = new ButterKnife.Action<View>() {
        @Override
        public void apply(View view, int index) {
            view.setVisibility(View.GONE);
        }
    };

    /**
     * Reverses HIDE_EDIT_UI when edit mode is entered.
     */
    private ButterKnife.Action<View> SHOW_EDIT_UI = new ButterKnife.Action<View>() {
        @Override
        public void apply(View view, int index) {
            view.setVisibility(View.VISIBLE);
        }
    };
}
