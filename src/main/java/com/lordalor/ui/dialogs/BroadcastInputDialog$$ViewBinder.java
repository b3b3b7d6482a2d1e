/*
 * Binds the broadcast input field: bind looks up the required etBroadcast view in the source and
 * casts it into the target's field, and unbind sets that field back to null.
 */
package com.lordalor.ui.dialogs;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFEditText;

public class BroadcastInputDialog$$ViewBinder<T extends BroadcastInputDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etBroadcast, "field 'etBroadcast'");
    target.etBroadcast = finder.castView(view, R.id.etBroadcast, "field 'etBroadcast'");
  }

  @Override public void unbind(T target) {
    target.etBroadcast = null;
  }
}
