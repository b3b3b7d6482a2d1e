/*
 * Binds the message editing field: bind looks up the required actvMessage view in the source and
 * casts it into the target's autocomplete field, and unbind sets that field back to null.
 */
package com.lordalor.ui.dialogs;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFAutoComplete;

public class EditMessageDialogBuilder$$ViewBinder<T extends EditMessageDialogBuilder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.actvMessage, "field 'actvMessage'");
    target.actvMessage = finder.castView(view, R.id.actvMessage, "field 'actvMessage'");
  }

  @Override public void unbind(T target) {
    target.actvMessage = null;
  }
}
