/*
 * Connects a SearchActivity's view fields to the views in its layout when bound, and releases them
 * when unbound. bind looks up each view by its resource id and casts it to the field's type.
 * unbind sets the same five fields back to null, so the activity no longer holds the views.
 */
package com.lordalor.ui.activities;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFEditText;
import com.lordalor.widgets.CFTextView;

public class SearchActivity$$ViewBinder<T extends SearchActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The description string passed with each id names the field in the error raised when that view
   * is missing from source.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.etSearch, "field 'etSearch'");
    target.etSearch = finder.castView(view, R.id.etSearch, "field 'etSearch'");
    view = finder.findRequiredView(source, R.id.rvMessages, "field 'rvMessages'");
    target.rvMessages = finder.castView(view, R.id.rvMessages, "field 'rvMessages'");
    view = finder.findRequiredView(source, R.id.tvNoResult, "field 'tvNoResult'");
    target.tvNoResult = finder.castView(view, R.id.tvNoResult, "field 'tvNoResult'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  /**
   * Must clear exactly the fields bind assigns; a field added to bind but not here keeps its view
   * reachable after unbind.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.etSearch = null;
    target.rvMessages = null;
    target.tvNoResult = null;
    target.progressBar = null;
  }
}
