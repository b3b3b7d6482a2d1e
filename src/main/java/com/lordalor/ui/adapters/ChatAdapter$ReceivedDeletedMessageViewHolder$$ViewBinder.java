/*
 * Attaches four required text views from the source to the holder's fields and sends taps on
 * tvName to the holder's onNameClick, while unbind nulls the same four fields. Each lookup fails
 * if its id is missing, so every layout given to this binder must contain all four ids.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class ChatAdapter$ReceivedDeletedMessageViewHolder$$ViewBinder<T extends ChatAdapter.ReceivedDeletedMessageViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName' and method 'onNameClick'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    // The listener has to be set here, before view is reassigned by the next lookup, or it would
    // end up on the wrong view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNameClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvUserName, "field 'tvUserName'");
    target.tvUserName = finder.castView(view, R.id.tvUserName, "field 'tvUserName'");
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
    view = finder.findRequiredView(source, R.id.tvMessage, "field 'tvMessage'");
    target.tvMessage = finder.castView(view, R.id.tvMessage, "field 'tvMessage'");
  }

  @Override public void unbind(T target) {
    target.tvName = null;
    target.tvUserName = null;
    target.tvDate = null;
    target.tvMessage = null;
  }
}
