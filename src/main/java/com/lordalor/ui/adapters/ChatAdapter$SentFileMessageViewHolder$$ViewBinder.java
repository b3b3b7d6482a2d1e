/*
 * Binds seven views of a sent file row onto the holder and sends taps on tvMessage to
 * onMessageClick. Unlike the received file binder it has no tvName or tvUserName, so there is no
 * name tap, and the other fields are looked up in the same order. unbind nulls all seven.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class ChatAdapter$SentFileMessageViewHolder$$ViewBinder<T extends ChatAdapter.SentFileMessageViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.flContainer, "field 'flContainer'");
    target.flContainer = finder.castView(view, R.id.flContainer, "field 'flContainer'");
    view = finder.findRequiredView(source, R.id.ivFileIcon, "field 'ivFileIcon'");
    target.ivFileIcon = finder.castView(view, R.id.ivFileIcon, "field 'ivFileIcon'");
    view = finder.findRequiredView(source, R.id.tvMessage, "field 'tvMessage' and method 'onMessageClick'");
    target.tvMessage = finder.castView(view, R.id.tvMessage, "field 'tvMessage'");
    // The debounced listener is attached to tvMessage before view moves on to tvFileSize, and a
    // second tap that arrives before the first is processed is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessageClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvFileSize, "field 'tvFileSize'");
    target.tvFileSize = finder.castView(view, R.id.tvFileSize, "field 'tvFileSize'");
    view = finder.findRequiredView(source, R.id.tvStatus, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tvStatus, "field 'tvStatus'");
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
    // progressBar is the last required lookup, so if it is missing, bind throws while the fields
    // found before it stay set.
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.flContainer = null;
    target.ivFileIcon = null;
    target.tvMessage = null;
    target.tvFileSize = null;
    target.tvStatus = null;
    target.tvDate = null;
    target.progressBar = null;
  }
}
