/*
 * Finds the date label of a BroadcastsAdapter.DateSectionViewHolder by id and stores it in tvDate;
 * unbind sets it back to null. The lookup fails when the row layout lacks that id.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;

public class BroadcastsAdapter$DateSectionViewHolder$$ViewBinder<T extends com.lordalor.ui.adapters.BroadcastsAdapter.DateSectionViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
  }

  @Override public void unbind(T target) {
    target.tvDate = null;
  }
}
