/*
 * Binds the toolbar, email field and reset button of a ForgotPasswordActivity by id, and routes
 * debounced reset-button clicks to onResetPasswordClick. unbind nulls the three fields again.
 */
package com.lordalor.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class ForgotPasswordActivity$$ViewBinder<T extends ForgotPasswordActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.etEmail, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.etEmail, "field 'etEmail'");
    // The description names both the field and the click method, because this one view serves both
    // bindings.
    view = finder.findRequiredView(source, R.id.btnResetPassword, "field 'btnResetPassword' and method 'onResetPasswordClick'");
    target.btnResetPassword = finder.castView(view, R.id.btnResetPassword, "field 'btnResetPassword'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onResetPasswordClick();
        }
      });
  }

  @Override public void unbind(T target) {
    target.toolbar = null;
    target.etEmail = null;
    target.btnResetPassword = null;
  }
}
