/*
 * Looks up each required view of a UserProfileActivity by resource id, casts it into the matching
 * field of the target, and wires the avatar and floating-button click handlers. bind must run
 * after the activity's layout is in place, because every lookup is required and fails when an id
 * is absent. unbind clears the same fields so the activity no longer holds references to its
 * views.
 */
package com.lordalor.ui.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.lordalor.R;

public class UserProfileActivity$$ViewBinder<T extends com.lordalor.ui.activities.UserProfileActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is missing. A layout change
    // that drops any of these ids therefore breaks binding at runtime rather than leaving a null
    // field.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.ctlHeader, "field 'ctlHeader'");
    target.ctlHeader = finder.castView(view, R.id.ctlHeader, "field 'ctlHeader'");
    view = finder.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar' and method 'onAvatarClick'");
    target.ivAvatar = finder.castView(view, R.id.ivAvatar, "field 'ivAvatar'");
    // The view found for the field also gets the click listener. The debouncing wrapper drops
    // further clicks that arrive before the current one has finished dispatching, so a quick
    // double tap calls onAvatarClick once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onAvatarClick();
        }
      });
    view = finder.findRequiredView(source, R.id.etFirstName, "field 'etFirstName'");
    target.etFirstName = finder.castView(view, R.id.etFirstName, "field 'etFirstName'");
    view = finder.findRequiredView(source, R.id.etLastName, "field 'etLastName'");
    target.etLastName = finder.castView(view, R.id.etLastName, "field 'etLastName'");
    view = finder.findRequiredView(source, R.id.etAbout, "field 'etAbout'");
    target.etAbout = finder.castView(view, R.id.etAbout, "field 'etAbout'");
    view = finder.findRequiredView(source, R.id.tvAboutMeLength, "field 'tvAboutMeLength'");
    target.tvAboutMeLength = finder.castView(view, R.id.tvAboutMeLength, "field 'tvAboutMeLength'");
    view = finder.findRequiredView(source, R.id.fabMessage, "field 'fabMessage' and method 'onFabClick'");
    target.fabMessage = finder.castView(view, R.id.fabMessage, "field 'fabMessage'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onFabClick();
        }
      });
    view = finder.findRequiredView(source, R.id.pbAvatar, "field 'pbAvatar'");
    target.pbAvatar = finder.castView(view, R.id.pbAvatar, "field 'pbAvatar'");
    // The list holds the same three views already stored in etFirstName, etLastName and etAbout,
    // in that order. Code that iterates it and code that uses the single fields act on identical
    // objects.
    target.inputFieldList = ButterKnife.Finder.listOf(
        finder.<com.lordalor.widgets.CFEditText>findRequiredView(source, R.id.etFirstName, "field 'inputFieldList'"), 
        finder.<com.lordalor.widgets.CFEditText>findRequiredView(source, R.id.etLastName, "field 'inputFieldList'"), 
        finder.<com.lordalor.widgets.CFEditText>findRequiredView(source, R.id.etAbout, "field 'inputFieldList'")
    );
    // A one-element list wrapping the about-length label, which is looked up again by its id.
    target.editUiList = ButterKnife.Finder.listOf(
        finder.<android.view.View>findRequiredView(source, R.id.tvAboutMeLength, "field 'editUiList'")
    );
  }

  /**
   * Nulls every field set in bind, both lists included. The click listeners stay attached to the
   * views themselves.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.ctlHeader = null;
    target.ivAvatar = null;
    target.etFirstName = null;
    target.etLastName = null;
    target.etAbout = null;
    target.tvAboutMeLength = null;
    target.fabMessage = null;
    target.pbAvatar = null;
    target.inputFieldList = null;
    target.editUiList = null;
  }
}
