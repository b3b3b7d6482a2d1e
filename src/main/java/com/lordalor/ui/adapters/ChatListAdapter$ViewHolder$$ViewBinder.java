/*
 * Points a chat row holder's avatar, title, last message, time, unread count and muted icon fields
 * at their views in row_chat_list. unbind sets them all back to null.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;

public class ChatListAdapter$ViewHolder$$ViewBinder<T extends ChatListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup fails with a message naming the field if the row layout lacks that view, so the
    // layout must keep all six ids.
    view = finder.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, R.id.ivAvatar, "field 'ivAvatar'");
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tvTitle, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.tvMessage, "field 'tvMessage'");
    target.tvMessage = finder.castView(view, R.id.tvMessage, "field 'tvMessage'");
    view = finder.findRequiredView(source, R.id.tvTime, "field 'tvTime'");
    target.tvTime = finder.castView(view, R.id.tvTime, "field 'tvTime'");
    view = finder.findRequiredView(source, R.id.tvUnreadCount, "field 'tvUnreadCount'");
    target.tvUnreadCount = finder.castView(view, R.id.tvUnreadCount, "field 'tvUnreadCount'");
    view = finder.findRequiredView(source, R.id.ivMuted, "field 'ivMuted'");
    target.ivMuted = finder.castView(view, R.id.ivMuted, "field 'ivMuted'");
  }

  /**
   * Only the fields are cleared here. The views themselves are left as they are.
   */
  @Override public void unbind(T target) {
    target.ivAvatar = null;
    target.tvTitle = null;
    target.tvMessage = null;
    target.tvTime = null;
    target.tvUnreadCount = null;
    target.ivMuted = null;
  }
}
