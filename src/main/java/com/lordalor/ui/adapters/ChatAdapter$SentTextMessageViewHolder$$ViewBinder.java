/*
 * Binds flContainer, tvMessage and tvDate of a sent text row, sending taps on tvMessage to
 * onMessageClick and long presses to onMessageLongClick, and unbind nulls the three fields.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class ChatAdapter$SentTextMessageViewHolder$$ViewBinder<T extends ChatAdapter.SentTextMessageViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.flContainer, "field 'flContainer'");
    target.flContainer = finder.castView(view, R.id.flContainer, "field 'flContainer'");
    view = finder.findRequiredView(source, R.id.tvMessage, "field 'tvMessage', method 'onMessageClick', and method 'onMessageLongClick'");
    target.tvMessage = finder.castView(view, R.id.tvMessage, "field 'tvMessage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessageClick();
      }
    });
    // Returns whatever onMessageLongClick returns: true consumes the press so no tap follows it,
    // and false lets the ordinary click run as well.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onMessageLongClick();
      }
    });
    // view is reassigned only after both listeners have been attached to tvMessage.
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
  }

  @Override public void unbind(T target) {
    target.flContainer = null;
    target.tvMessage = null;
    target.tvDate = null;
  }
}
