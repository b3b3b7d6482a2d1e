/*
 * Attaches each of the five view fields of a MediaListFragment to the view with the matching id in
 * the given source, and clears them on unbind. Each lookup goes through findRequiredView, so a
 * layout missing any of these ids fails at bind time with the quoted field name in the error.
 * castView then converts the found View to the field's declared type.
 */
package com.lordalor.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;

public class MediaListFragment$$ViewBinder<T extends com.lordalor.ui.fragments.MediaListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.swipeRefreshLayout, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.rvMedia, "field 'rvMedia'");
    target.rvMedia = finder.castView(view, R.id.rvMedia, "field 'rvMedia'");
    view = finder.findRequiredView(source, R.id.flNoFiles, "field 'flNoFiles'");
    target.flNoFiles = finder.castView(view, R.id.flNoFiles, "field 'flNoFiles'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.tvNoResult, "field 'tvNoResult'");
    target.tvNoResult = finder.castView(view, R.id.tvNoResult, "field 'tvNoResult'");
  }

  @Override
  public void unbind(T target) {
    // After unbind these fields stay null until the next bind, so any view access in between
    // fails.
    target.mSwipeRefreshLayout = null;
    target.rvMedia = null;
    target.flNoFiles = null;
    target.progressBar = null;
    target.tvNoResult = null;
  }
}
