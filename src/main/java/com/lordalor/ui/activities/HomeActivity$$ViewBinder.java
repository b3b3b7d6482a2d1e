/*
 * Binds a HomeActivity's toolbar, app bar layout, view pager, tab layout and add-member button
 * from the inflated layout, and sends debounced button clicks to onAddMemberClick. Some field
 * names differ from their ids, so the viewPager id fills mViewPager and tabLayout fills
 * mTabLayout. unbind nulls all five fields afterwards.
 */
package com.lordalor.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class HomeActivity$$ViewBinder<T extends HomeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.appBarLayout, "field 'appBarLayout'");
    target.appBarLayout = finder.castView(view, R.id.appBarLayout, "field 'appBarLayout'");
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.tabLayout, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tabLayout, "field 'mTabLayout'");
    // This id supplies both the button field and its click handler, so the exception text names
    // both.
    view = finder.findRequiredView(source, R.id.fabAddMember, "field 'fabAddMember' and method 'onAddMemberClick'");
    target.fabAddMember = finder.castView(view, R.id.fabAddMember, "field 'fabAddMember'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAddMemberClick();
        }
      });
  }

  /**
   * The button's click listener is left in place; only the field references are dropped.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.appBarLayout = null;
    target.mViewPager = null;
    target.mTabLayout = null;
    target.fabAddMember = null;
  }
}
