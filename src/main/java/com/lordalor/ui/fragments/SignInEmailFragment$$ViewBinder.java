/*
 * Connects a SignInEmailFragment to its inflated views: bind looks up the email field and continue
 * button by id and stores them in the fragment's fields. It routes button clicks to
 * onContinueClick, and unbind clears both fields.
 */
package com.lordalor.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class SignInEmailFragment$$ViewBinder<T extends com.lordalor.ui.fragments.SignInEmailFragment> implements ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etEmail, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.etEmail, "field 'etEmail'");
    view = finder.findRequiredView(source, R.id.btnContinue, "field 'btnContinue' and method 'onContinueClick'");
    target.btnContinue = finder.castView(view, R.id.btnContinue, "field 'btnContinue'");
    // DebouncingOnClickListener drops quick repeated taps instead of passing each one on to
    // onContinueClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onContinueClick();
      }
    });
  }

  @Override 
  public void unbind(T target) {
    target.etEmail = null;
    target.btnContinue = null;
  }
}
