/*
 * Points UserLoginFragment's password field and sign-in button at their views, and wires taps on
 * sign-in and "forgot password" to onSignInClick and onForgotPasswordClick. unbind clears the two
 * fields.
 */
package com.lordalor.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class UserLoginFragment$$ViewBinder<T extends com.lordalor.ui.fragments.UserLoginFragment> implements ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etPassword, "field 'etPassword'");
    target.etPassword = finder.castView(view, R.id.etPassword, "field 'etPassword'");
    // The sign-in button is both kept in a field and given a click handler, so the fragment can
    // change the button as well as react to it.
    view = finder.findRequiredView(source, R.id.btnSignIn, "field 'btnSignIn' and method 'onSignInClick'");
    target.btnSignIn = finder.castView(view, R.id.btnSignIn, "field 'btnSignIn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onSignInClick();
      }
    });
    // The forgot-password text has only a click handler and no field, so unbind has nothing to
    // clear for it.
    view = finder.findRequiredView(source, R.id.tvForgotPassword, "method 'onForgotPasswordClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onForgotPasswordClick();
      }
    });
  }

  /**
   * Only the two fields are cleared. The click listeners stay on the views until those views go
   * away.
   */
  @Override 
  public void unbind(T target) {
    target.etPassword = null;
    target.btnSignIn = null;
  }
}
