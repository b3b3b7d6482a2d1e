/*
 * Binds ten views of a received image row onto the holder and sends taps on tvName and ivAction to
 * onNameClick and onActionClick. The thumbnail, the overlay, both progress bars and the action
 * icon are only looked up here, and bind never sets their visibility or content, so the holder
 * does that. unbind nulls the same ten fields, and the holder must not use them after that.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class ChatAdapter$ReceivedImageMessageViewHolder$$ViewBinder<T extends ChatAdapter.ReceivedImageMessageViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required: a missing id stops bind with an error naming the field, and a view
    // of the wrong class fails at the cast.
    view = finder.findRequiredView(source, R.id.flContainer, "field 'flContainer'");
    target.flContainer = finder.castView(view, R.id.flContainer, "field 'flContainer'");
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName' and method 'onNameClick'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    // Only tvName and ivAction get listeners, so this binder does not handle taps on the thumbnail
    // or the overlay.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNameClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvUserName, "field 'tvUserName'");
    target.tvUserName = finder.castView(view, R.id.tvUserName, "field 'tvUserName'");
    view = finder.findRequiredView(source, R.id.ivThumb, "field 'ivThumb'");
    target.ivThumb = finder.castView(view, R.id.ivThumb, "field 'ivThumb'");
    view = finder.findRequiredView(source, R.id.rlOverlay, "field 'rlOverlay'");
    target.rlOverlay = finder.castView(view, R.id.rlOverlay, "field 'rlOverlay'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.pbIndeterminate, "field 'pbIndeterminate'");
    target.pbIndeterminate = finder.castView(view, R.id.pbIndeterminate, "field 'pbIndeterminate'");
    view = finder.findRequiredView(source, R.id.ivAction, "field 'ivAction' and method 'onActionClick'");
    target.ivAction = finder.castView(view, R.id.ivAction, "field 'ivAction'");
    // This listener is debounced like the one on tvName, so a fast second tap on the action icon
    // is ignored until the first click has been processed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
    view = finder.findRequiredView(source, R.id.tvFileSize, "field 'tvFileSize'");
    target.tvFileSize = finder.castView(view, R.id.tvFileSize, "field 'tvFileSize'");
  }

  @Override public void unbind(T target) {
    target.flContainer = null;
    target.tvName = null;
    target.tvUserName = null;
    target.ivThumb = null;
    target.rlOverlay = null;
    target.progressBar = null;
    target.pbIndeterminate = null;
    target.ivAction = null;
    target.tvDate = null;
    target.tvFileSize = null;
  }
}
