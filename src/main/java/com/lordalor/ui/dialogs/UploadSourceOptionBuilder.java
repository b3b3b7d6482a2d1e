/*
 * Shows upload sources as a plain item list and reports the tapped position to onOptionSelected,
 * which subclasses implement. The flag set at construction picks both the title and the options
 * array. The one-argument constructor leaves the flag false, which gives the full list.
 */
package com.lordalor.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lordalor.R;

public abstract class UploadSourceOptionBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    /**
     * onOptionSelected receives the tapped item's position, so these values are correct only if
     * the chosen array lists the sources in this order.
     */
    public static final int GALLERY = 0;
    public static final int CAMERA = 1;
    public static final int FILE_EXPLORER = 2;

    private boolean mExcludeFileExplorer;

    public UploadSourceOptionBuilder(Context context) {
        super(context, R.style.AlertDialogStyle);
        init();
    }

    public UploadSourceOptionBuilder(Context context, boolean excludeFileExplorer) {
        super(context, R.style.AlertDialogStyle);
        mExcludeFileExplorer = excludeFileExplorer;
        init();
    }

    private void init() {
        setTitle(getContext().getString(mExcludeFileExplorer
                ? R.string.title_upload_new_image : R.string.title_upload_new_file));

        String[] options = getContext().getResources().getStringArray(mExcludeFileExplorer
                ? R.array.upload_source_image_options : R.array.upload_source_options);
        setItems(options, this);
    }

    public AlertDialog display() {
        create();
        return show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onOptionSelected(which);
    }

    public abstract void onOptionSelected(int option);
}
