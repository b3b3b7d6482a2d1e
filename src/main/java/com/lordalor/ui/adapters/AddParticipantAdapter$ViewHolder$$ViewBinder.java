/*
 * Binds the four row views of an AddParticipantAdapter.ViewHolder from its item view, and routes
 * checkbox clicks to onCbClick through a debouncing listener. unbind clears the same four fields.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;

public class AddParticipantAdapter$ViewHolder$$ViewBinder<T extends com.lordalor.ui.adapters.AddParticipantAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, R.id.ivAvatar, "field 'ivAvatar'");
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tvUserName, "field 'tvUserName'");
    target.tvUserName = finder.castView(view, R.id.tvUserName, "field 'tvUserName'");
    // The checkbox gets its own listener, so a tap on it calls onCbClick instead of reaching the
    // row listener that the holder sets on the item view.
    view = finder.findRequiredView(source, R.id.cbSelection, "field 'cbSelection' and method 'onCbClick'");
    target.cbSelection = finder.castView(view, R.id.cbSelection, "field 'cbSelection'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCbClick();
        }
      });
  }

  /**
   * Only the field references are nulled; the checkbox keeps its listener.
   */
  @Override public void unbind(T target) {
    target.ivAvatar = null;
    target.tvName = null;
    target.tvUserName = null;
    target.cbSelection = null;
  }
}
