/*
 * Binds the message text and the action icon of a failed-send row, sending a long press on
 * tvMessage to onMessageLongClick and a tap on ivAction to onActionClick, and unbind nulls both
 * fields.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class ChatAdapter$SendingFailedViewHolder$$ViewBinder<T extends ChatAdapter.SendingFailedViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvMessage, "field 'tvMessage' and method 'onMessageLongClick'");
    target.tvMessage = finder.castView(view, R.id.tvMessage, "field 'tvMessage'");
    // tvMessage gets only a long-press listener here, so a plain tap on it is not routed to the
    // holder.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onMessageLongClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ivAction, "field 'ivAction' and method 'onActionClick'");
    target.ivAction = finder.castView(view, R.id.ivAction, "field 'ivAction'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Unlike the image binders' action handlers, this one is passed the tapped view as its
        // argument.
        target.onActionClick(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.tvMessage = null;
    target.ivAction = null;
  }
}
