/*
 * Binds the two required views of a sent deleted-message row, tvDate and tvMessage, onto the
 * holder without any listeners, and unbind nulls both. bind fails if either id is missing from the
 * source layout.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;

public class ChatAdapter$SentDeletedMessageViewHolder$$ViewBinder<T extends ChatAdapter.SentDeletedMessageViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
    view = finder.findRequiredView(source, R.id.tvMessage, "field 'tvMessage'");
    target.tvMessage = finder.castView(view, R.id.tvMessage, "field 'tvMessage'");
  }

  @Override public void unbind(T target) {
    target.tvDate = null;
    target.tvMessage = null;
  }
}
