/*
 * Connects the organization row's view holder to its layout. bind finds the tvOrgName view inside
 * the given source and stores it in the holder's field, and unbind sets that field back to null.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFTextView;

public class OrganizationListAdapter$ViewHolder$$ViewBinder<T extends OrganizationListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvOrgName, "field 'tvOrgName'");
    target.tvOrgName = finder.castView(view, R.id.tvOrgName, "field 'tvOrgName'");
  }

  @Override public void unbind(T target) {
    target.tvOrgName = null;
  }
}
