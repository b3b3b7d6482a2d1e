/*
 * Builds an alert with a title, a message and an OK button; the second constructor also adds a
 * Cancel button. setCancelable(false) stops the back key and outside taps from dismissing it, so
 * the user has to press a button. display shows the alert and returns it.
 */
package com.lordalor.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lordalor.R;

public class ConfirmationDialog extends AlertDialog.Builder {

    public ConfirmationDialog(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        super(context);
        setTitle(title);
        setMessage(message);
        setPositiveButton(context.getString(R.string.label_ok), onClickListener);
        setCancelable(false);
    }

    public ConfirmationDialog(Context context, String title, String message,
                              DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        super(context);
        setTitle(title);
        setMessage(message);
        setPositiveButton(context.getString(R.string.label_ok), positiveClickListener);
        setNegativeButton(context.getString(R.string.label_cancel), negativeClickListener);
        setCancelable(false);
    }

    public AlertDialog display() {
        AlertDialog dialog = null;
        // Any exception while showing is swallowed and null is returned, so callers must handle a
        // null dialog.
        try {
            create();
            dialog = show();
        } catch (Exception e) { }
        return dialog;
    }
}
