package com.lordalor.ui.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFTextView;

public class MediaListFragment$$ViewBinder<T extends com.lordalor.ui.fragments.MediaListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.swipeRefreshLayout, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.rvMedia, "field 'rvMedia'");
    target.rvMedia = (RecyclerView) finder.castView(view, R.id.rvMedia, "field 'rvMedia'");
    view = finder.findRequiredView(source, R.id.flNoFiles, "field 'flNoFiles'");
    target.flNoFiles = (FrameLayout) finder.castView(view, R.id.flNoFiles, "field 'flNoFiles'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.tvNoResult, "field 'tvNoResult'");
    target.tvNoResult = (CFTextView) finder.castView(view, R.id.tvNoResult, "field 'tvNoResult'");
  }

  @Override
  public void unbind(T target) {
    target.mSwipeRefreshLayout = null;
    target.rvMedia = null;
    target.flNoFiles = null;
    target.progressBar = null;
    target.tvNoResult = null;
  }
}
