/*
 * Callback for a clicked mention, giving its text and an id.
 */
package com.lordalor.interfaces;

public interface OnMentionClickListener
{
    void onMentionClicked(String mentionText, long id);
}
