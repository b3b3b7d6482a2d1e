/*
 * Binds a TeamFragment to its inflated views: bind looks up the swipe-refresh layout, the team
 * RecyclerView and the no-result text by id and stores them in the fragment's fields, failing if
 * any is absent. Unbind sets all three back to null.
 */
package com.lordalor.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;

public class TeamFragment$$ViewBinder<T extends com.lordalor.ui.fragments.TeamFragment> implements ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.swipeRefreshLayout, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.rvOrgTeam, "field 'rvOrgTeam'");
    target.rvOrgTeam = finder.castView(view, R.id.rvOrgTeam, "field 'rvOrgTeam'");
    view = finder.findRequiredView(source, R.id.tvNoResult, "field 'tvNoResult'");
    target.tvNoResult = finder.castView(view, R.id.tvNoResult, "field 'tvNoResult'");
  }

  @Override 
  public void unbind(T target) {
    target.mSwipeRefreshLayout = null;
    target.rvOrgTeam = null;
    target.tvNoResult = null;
  }
}
