/*
 * Wires BroadcastActivity's five view fields to its layout and routes taps on the add button to
 * onAddClick. bind finds each view by id, casts it and stores it on the target. unbind clears the
 * same fields, so the activity no longer holds views after teardown.
 */
package com.lordalor.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class BroadcastActivity$$ViewBinder<T extends com.lordalor.ui.activities.BroadcastActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent from the source, and the quoted description
    // names the missing field in that error.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.rvBroadcasts, "field 'rvBroadcasts'");
    target.rvBroadcasts = finder.castView(view, R.id.rvBroadcasts, "field 'rvBroadcasts'");
    view = finder.findRequiredView(source, R.id.flNoBroadcasts, "field 'flNoBroadcasts'");
    target.flNoBroadcasts = finder.castView(view, R.id.flNoBroadcasts, "field 'flNoBroadcasts'");
    view = finder.findRequiredView(source, R.id.fabAdd, "field 'fabAdd' and method 'onAddClick'");
    target.fabAdd = finder.castView(view, R.id.fabAdd, "field 'fabAdd'");
    // The debouncing listener suppresses rapid repeat taps, so one burst of taps opens a single
    // input dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAddClick();
      }
    });
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  /**
   * Clears exactly the fields bind assigned, leaving no view references on the target.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.rvBroadcasts = null;
    target.flNoBroadcasts = null;
    target.fabAdd = null;
    target.progressBar = null;
  }
}
