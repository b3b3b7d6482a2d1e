/*
 * Wires the sign-in page's two buttons to SignInFragment's onSignInClick and onCreateTeamClick.
 * Nothing is stored in fields, so unbind has nothing to clear.
 */
package com.lordalor.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class SignInFragment$$ViewBinder<T extends com.lordalor.ui.fragments.SignInFragment> implements ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnSignIn, "method 'onSignInClick'");
    // The debouncing listener stops a rapid double tap from running the action twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onSignInClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnCreateTeam, "method 'onCreateTeamClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onCreateTeamClick();
      }
    });
  }

  /**
   * Listeners stay on the views, which go away together with the fragment's view.
   */
  @Override 
  public void unbind(T target) {
  }
}
