/*
 * Points ChatListFragment's chat list and "no result" text fields at their views in the fragment's
 * layout, failing with a message naming the field if either view is missing. unbind sets both
 * fields back to null.
 */
package com.lordalor.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;

public class ChatListFragment$$ViewBinder<T extends com.lordalor.ui.fragments.ChatListFragment> implements ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rvChats, "field 'rvChats'");
    target.rvChats = finder.castView(view, R.id.rvChats, "field 'rvChats'");
    view = finder.findRequiredView(source, R.id.tvNoResult, "field 'tvNoResult'");
    target.tvNoResult = finder.castView(view, R.id.tvNoResult, "field 'tvNoResult'");
  }

  @Override 
  public void unbind(T target) {
    // After unbind these fields are null, so code must not touch them once the view is gone.
    target.rvChats = null;
    target.tvNoResult = null;
  }
}
