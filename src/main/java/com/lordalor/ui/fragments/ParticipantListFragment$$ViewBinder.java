/*
 * Copies the four views a ParticipantListFragment uses out of a given source into the fragment's
 * fields, looking each up by id and casting it to the field's declared type, and sets the same
 * fields back to null on unbind.
 */
package com.lordalor.ui.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFTextView;

public class ParticipantListFragment$$ViewBinder<T extends ParticipantListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the target field, so a failed lookup or cast can say which
    // binding broke; findRequiredView is meant for views that must exist in the layout.
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.swipeRefreshLayout, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.rvParticipants, "field 'rvParticipants'");
    target.rvParticipants = finder.castView(view, R.id.rvParticipants, "field 'rvParticipants'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.tvNoResult, "field 'tvNoResult'");
    target.tvNoResult = finder.castView(view, R.id.tvNoResult, "field 'tvNoResult'");
  }

  @Override
  public void unbind(T target) {
    // After this the fragment must not touch these views until bind runs again, or it will hit
    // null.
    target.mSwipeRefreshLayout = null;
    target.rvParticipants = null;
    target.progressBar = null;
    target.tvNoResult = null;
  }
}
