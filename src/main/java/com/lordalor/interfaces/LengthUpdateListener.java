/*
 * Callbacks reporting an EditText's current length and when its maximum length is reached.
 */
package com.lordalor.interfaces;

import android.widget.EditText;

public interface LengthUpdateListener
{
    void onLengthChanged(EditText et, int currentLength);

    void onMaxLengthReached(EditText et);
}
