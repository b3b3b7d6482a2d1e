/*
 * Click callbacks for chat items: image thumbnails, which also receive the previous Drawee
 * controller, files, and text messages.
 */
package com.lordalor.interfaces;

import com.facebook.drawee.interfaces.DraweeController;
import com.lordalor.models.Message;

public interface OnChatItemClickListener
{
    void onImageThumbClick(Message message, DraweeController prevController);

    void onFileClick(Message message);

    void onTextMessageClick(Message message);
}
