/*
 * Clickable span for a link in a message that chooses its action from the URL prefix. A mention
 * path goes to the listener with the user id, and mailto and tel links go to the Utils mail and
 * dialer helpers. Any other URL is opened with Utils.openUrl.
 */
package com.lordalor.utils;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lordalor.interfaces.OnMentionClickListener;

/**
 * Link of a message: a @mention (url /users/view/{userId}), an e-mail, a phone number or a web address.
 */
public class MentionLinkSpan extends ClickableSpan
{
    private static final String MENTION_PATH = "/users/view/";
    private static final String MAILTO = "mailto:";
    private static final String TEL = "tel:";

    private final Context mContext;
    private final String mUrl;
    private final String mText;
    private final OnMentionClickListener mListener;

    public MentionLinkSpan(Context context, String url, String text, OnMentionClickListener listener)
    {
        mContext = context;
        mUrl = url;
        mText = text;
        mListener = listener;
    }

    @Override
    public void onClick(View widget)
    {
        if (mUrl.startsWith(MENTION_PATH))
        {
            if (mListener != null)
            {
                // Example: "/users/view/42" gives id 42; a non-numeric rest throws
                // NumberFormatException. Without a listener the click does nothing.
                mListener.onMentionClicked(mText, Long.parseLong(mUrl.substring(MENTION_PATH.length())));
            }
        } else if (mUrl.startsWith(MAILTO))
        {
            Utils.sendEmail(mContext, mUrl);
        } else if (mUrl.startsWith(TEL))
        {
            Utils.openDialer(mContext, mUrl);
        } else
        {
            Utils.openUrl(mContext, mUrl);
        }
    }
}
