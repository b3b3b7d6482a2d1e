/*
 * Attaches the single RecyclerView field to the view with id rvOrganizations, failing at bind time
 * if the layout lacks it, and nulls the field on unbind.
 */
package com.lordalor.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;

public class OrganizationListFragment$$ViewBinder<T extends com.lordalor.ui.fragments.OrganizationListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rvOrganizations, "field 'rvOrganizations'");
    target.rvOrganizations = finder.castView(view, R.id.rvOrganizations, "field 'rvOrganizations'");
  }

  @Override
  public void unbind(T target) {
    target.rvOrganizations = null;
  }
}
