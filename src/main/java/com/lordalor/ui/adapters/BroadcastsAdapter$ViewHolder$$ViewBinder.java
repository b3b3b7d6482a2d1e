/*
 * Binds the name, user name, date and message labels of a BroadcastsAdapter.ViewHolder and
 * attaches two handlers: a debounced click on the name and a long-click on the message. unbind
 * nulls the four fields again.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;

public class BroadcastsAdapter$ViewHolder$$ViewBinder<T extends com.lordalor.ui.adapters.BroadcastsAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName' and method 'onNameClick'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onNameClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvUserName, "field 'tvUserName'");
    target.tvUserName = finder.castView(view, R.id.tvUserName, "field 'tvUserName'");
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
    view = finder.findRequiredView(source, R.id.tvMessage, "field 'tvMessage' and method 'onMessageLongClick'");
    target.tvMessage = finder.castView(view, R.id.tvMessage, "field 'tvMessage'");
    // Unlike the name click, the long-click is not wrapped in a debouncer. Its boolean result
    // comes straight from onMessageLongClick, and returning true tells Android the long press was
    // consumed.
    view.setOnLongClickListener(
      new android.view.View.OnLongClickListener() {
        @Override public boolean onLongClick(
          android.view.View p0
        ) {
          return target.onMessageLongClick();
        }
      });
  }

  /**
   * Listeners stay on the views; only the field references are cleared.
   */
  @Override public void unbind(T target) {
    target.tvName = null;
    target.tvUserName = null;
    target.tvDate = null;
    target.tvMessage = null;
  }
}
