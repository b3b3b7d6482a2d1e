package com.lordalor.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.lordalor.interfaces.LengthUpdateListener;

/**
 * Keeps the text of an EditText within a maximum length and reports its length to a listener.
 */
public class TextLimitWatcher implements TextWatcher
{
    private final EditText mEditText;
    private final int mMaxLength;
    private final LengthUpdateListener mListener;

    public TextLimitWatcher(EditText editText, int maxLength, LengthUpdateListener listener)
    {
        mEditText = editText;
        mMaxLength = maxLength;
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (s.length() > mMaxLength)
        {
            // cut the excess; this change comes back here with the trimmed text
            s.delete(mMaxLength, s.length());
            return;
        }

        if (mListener != null)
        {
            mListener.onLengthChanged(mEditText, s.length());
            if (s.length() >= mMaxLength)
            {
                mListener.onMaxLengthReached(mEditText);
            }
        }
    }
}
