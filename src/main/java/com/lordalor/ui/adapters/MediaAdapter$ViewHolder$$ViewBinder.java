/*
 * Wires each view field of MediaAdapter's row holder to its view in the row and clears those
 * fields again. bind looks up each of the seven ids in the source view, casts the view to the
 * field's declared type and assigns it. unbind sets the same seven fields back to null, so the
 * holder no longer keeps the views.
 */
package com.lordalor.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFTextView;

public class MediaAdapter$ViewHolder$$ViewBinder<T extends MediaAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws, naming the quoted field, when an id is missing from the source view.
   * So every id listed here must exist in whatever layout the holder is bound to.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivFileIcon, "field 'ivFileIcon'");
    target.ivFileIcon = finder.castView(view, R.id.ivFileIcon, "field 'ivFileIcon'");
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tvMessage, "field 'tvMessage'");
    target.tvMessage = finder.castView(view, R.id.tvMessage, "field 'tvMessage'");
    view = finder.findRequiredView(source, R.id.tvFileSize, "field 'tvFileSize'");
    target.tvFileSize = finder.castView(view, R.id.tvFileSize, "field 'tvFileSize'");
    view = finder.findRequiredView(source, R.id.tvStatus, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tvStatus, "field 'tvStatus'");
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.ivFileIcon = null;
    target.tvName = null;
    target.tvMessage = null;
    target.tvFileSize = null;
    target.tvStatus = null;
    target.tvDate = null;
    target.progressBar = null;
  }
}
