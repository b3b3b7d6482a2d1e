/*
 * Finds each required view in the inflated layout by resource id, casts it to its field's type and
 * assigns it to a CreateEditGroupActivity. It also attaches a debounced click listener to the
 * action button that calls onActionClick. bind must run after the content view is set, because
 * findRequiredView throws when an id is missing. unbind clears the same seven fields so the
 * activity stops holding its views.
 */
package com.lordalor.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class CreateEditGroupActivity$$ViewBinder<T extends CreateEditGroupActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The text argument names the field in the exception raised when this id is not found in the
    // source.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.rlContainer, "field 'rlContainer'");
    target.rlContainer = finder.castView(view, R.id.rlContainer, "field 'rlContainer'");
    view = finder.findRequiredView(source, R.id.etGroupTitle, "field 'etGroupTitle'");
    target.etGroupTitle = finder.castView(view, R.id.etGroupTitle, "field 'etGroupTitle'");
    view = finder.findRequiredView(source, R.id.etGroupPurpose, "field 'etGroupPurpose'");
    target.etGroupPurpose = finder.castView(view, R.id.etGroupPurpose, "field 'etGroupPurpose'");
    view = finder.findRequiredView(source, R.id.tvTitleLength, "field 'tvTitleLength'");
    target.tvTitleLength = finder.castView(view, R.id.tvTitleLength, "field 'tvTitleLength'");
    view = finder.findRequiredView(source, R.id.tvPurposeLength, "field 'tvPurposeLength'");
    target.tvPurposeLength = finder.castView(view, R.id.tvPurposeLength, "field 'tvPurposeLength'");
    // The click listener goes on the raw view found here, so it is attached even though the field
    // is assigned from the cast copy.
    view = finder.findRequiredView(source, R.id.btnAction, "field 'btnAction' and method 'onActionClick'");
    target.btnAction = finder.castView(view, R.id.btnAction, "field 'btnAction'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onActionClick();
        }
      });
  }

  /**
   * Only the fields are nulled; the click listener set in bind stays on the button.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.rlContainer = null;
    target.etGroupTitle = null;
    target.etGroupPurpose = null;
    target.tvTitleLength = null;
    target.tvPurposeLength = null;
    target.btnAction = null;
  }
}
