/*
 * Binds LoginActivity's toolbar and page indicator fields to their views and nulls them again on
 * unbind. Each id is looked up with findRequiredView, so a view missing from the layout fails the
 * binding instead of leaving a null field, and is then cast to the field's type.
 */
package com.lordalor.ui.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.PageIndicator;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.pageIndicator, "field 'pageIndicator'");
    target.pageIndicator = finder.castView(view, R.id.pageIndicator, "field 'pageIndicator'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.pageIndicator = null;
  }
}
