/*
 * Connects the settings screen's layout views to the activity's fields and releases them. bind
 * looks up each view by id through the finder, which reports the quoted field name if the view is
 * missing, then casts it and assigns it; unbind nulls the same three fields so the activity stops
 * holding them.
 */
package com.lordalor.ui.activities;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFTextView;

public class SettingsActivity$$ViewBinder<T extends SettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.rvSettings, "field 'rvSettings'");
    target.rvSettings = finder.castView(view, R.id.rvSettings, "field 'rvSettings'");
    view = finder.findRequiredView(source, R.id.tvAppVersion, "field 'tvAppVersion'");
    target.tvAppVersion = finder.castView(view, R.id.tvAppVersion, "field 'tvAppVersion'");
  }

  @Override public void unbind(T target) {
    target.toolbar = null;
    target.rvSettings = null;
    target.tvAppVersion = null;
  }
}
