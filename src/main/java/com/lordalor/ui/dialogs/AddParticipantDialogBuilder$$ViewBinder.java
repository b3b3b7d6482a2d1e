/*
 * Binds the participant dialog's three views. bind looks up etSearch, rvOrgTeam and tvNoResult as
 * required views in the source and casts each one into the matching field of the target. unbind
 * sets all three fields back to null.
 */
package com.lordalor.ui.dialogs;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFEditText;
import com.lordalor.widgets.CFTextView;

public class AddParticipantDialogBuilder$$ViewBinder<T extends AddParticipantDialogBuilder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etSearch, "field 'etSearch'");
    target.etSearch = finder.castView(view, R.id.etSearch, "field 'etSearch'");
    view = finder.findRequiredView(source, R.id.rvOrgTeam, "field 'rvOrgTeam'");
    target.rvOrgTeam = finder.castView(view, R.id.rvOrgTeam, "field 'rvOrgTeam'");
    view = finder.findRequiredView(source, R.id.tvNoResult, "field 'tvNoResult'");
    target.tvNoResult = finder.castView(view, R.id.tvNoResult, "field 'tvNoResult'");
  }

  /**
   * Clearing the fields drops the target's references to the views of the layout it was bound to.
   */
  @Override public void unbind(T target) {
    target.etSearch = null;
    target.rvOrgTeam = null;
    target.tvNoResult = null;
  }
}
