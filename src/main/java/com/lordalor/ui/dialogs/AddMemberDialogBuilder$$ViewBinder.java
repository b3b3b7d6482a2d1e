/*
 * Binds the dialog's email field: bind looks up the required etEmail view in the source layout and
 * casts it into the target's field, and unbind sets that field back to null.
 */
package com.lordalor.ui.dialogs;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFEditText;

public class AddMemberDialogBuilder$$ViewBinder<T extends AddMemberDialogBuilder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etEmail, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.etEmail, "field 'etEmail'");
  }

  @Override public void unbind(T target) {
    target.etEmail = null;
  }
}
