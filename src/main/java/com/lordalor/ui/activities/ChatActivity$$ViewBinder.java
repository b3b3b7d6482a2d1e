/*
 * Connects ChatActivity's fields to the views in its layout and wires two click handlers,
 * following ButterKnife's generated-binder pattern. bind looks up each view by resource id in the
 * given source, casts it to the field's type and stores it on the target. The attach and send
 * icons get debounced click listeners that call back into the activity. Three input views are also
 * gathered into one list. unbind later nulls every field that bind set.
 */
package com.lordalor.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class ChatActivity$$ViewBinder<T extends ChatActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error built from the description string when the id is
    // absent, so every view here must exist in the layout.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.rvMessages, "field 'rvMessages'");
    target.rvMessages = finder.castView(view, R.id.rvMessages, "field 'rvMessages'");
    view = finder.findRequiredView(source, R.id.rvSuggestions, "field 'rvSuggestions'");
    target.rvSuggestions = finder.castView(view, R.id.rvSuggestions, "field 'rvSuggestions'");
    view = finder.findRequiredView(source, R.id.rlSuggestions, "field 'rlSuggestions'");
    target.rlSuggestions = finder.castView(view, R.id.rlSuggestions, "field 'rlSuggestions'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.pbLoading, "field 'pbLoading'");
    target.pbLoading = finder.castView(view, R.id.pbLoading, "field 'pbLoading'");
    view = finder.findRequiredView(source, R.id.ivAttachFromFiles, "field 'ivAttachFromFiles' and method 'onAttachmentClick'");
    target.ivAttachFromFiles = finder.castView(view, R.id.ivAttachFromFiles, "field 'ivAttachFromFiles'");
    // The debouncing listener drops repeat clicks arriving in quick succession; the clicked view
    // is passed through to onAttachmentClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAttachmentClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivSend, "field 'ivSend' and method 'onSendClick'");
    target.ivSend = finder.castView(view, R.id.ivSend, "field 'ivSend'");
    // The send handler takes no arguments, so the clicked view is not forwarded.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendClick();
      }
    });
    view = finder.findRequiredView(source, R.id.etMessage, "field 'etMessage'");
    target.etMessage = finder.castView(view, R.id.etMessage, "field 'etMessage'");
    // The three views are looked up again and kept in the order message field, attach icon, send
    // icon, letting the activity treat the input controls as one group.
    target.inputUIList = ButterKnife.Finder.listOf(
        finder.<View>findRequiredView(source, R.id.etMessage, "field 'inputUIList'"),
        finder.<View>findRequiredView(source, R.id.ivAttachFromFiles, "field 'inputUIList'"),
        finder.<View>findRequiredView(source, R.id.ivSend, "field 'inputUIList'")
    );
  }

  /**
   * Nulls all ten fields that bind assigned; the click listeners set on the views are not removed
   * here.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.rvMessages = null;
    target.rvSuggestions = null;
    target.rlSuggestions = null;
    target.progressBar = null;
    target.pbLoading = null;
    target.ivAttachFromFiles = null;
    target.ivSend = null;
    target.etMessage = null;
    target.inputUIList = null;
  }
}
