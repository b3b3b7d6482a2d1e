/*
 * Wires NotificationActivity's annotated fields and click handler to views in its inflated layout,
 * following the ButterKnife ViewBinder contract. bind looks up each required view by id and casts
 * it into the matching field. It attaches a debounced listener to each of the three option rows
 * that routes to onOptionClick, then fills the two list fields. unbind clears the fields again.
 * bind must run after the layout is set, since every lookup is required.
 */
package com.lordalor.ui.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class NotificationActivity$$ViewBinder<T extends com.lordalor.ui.activities.NotificationActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the id is absent, so a layout missing
    // any of these views breaks binding at once rather than leaving a null field.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    // The switch id swAction is stored in swNotification; the description names the field, not the
    // id.
    view = finder.findRequiredView(source, R.id.swAction, "field 'swNotification'");
    target.swNotification = finder.castView(view, R.id.swAction, "field 'swNotification'");
    view = finder.findRequiredView(source, R.id.cbNotificationTones, "field 'cbNotificationTones'");
    target.cbNotificationTones = finder.castView(view, R.id.cbNotificationTones, "field 'cbNotificationTones'");
    view = finder.findRequiredView(source, R.id.cbContactNotification, "field 'cbContactNotification'");
    target.cbContactNotification = finder.castView(view, R.id.cbContactNotification, "field 'cbContactNotification'");
    view = finder.findRequiredView(source, R.id.cbGroupNotification, "field 'cbGroupNotification'");
    target.cbGroupNotification = finder.castView(view, R.id.cbGroupNotification, "field 'cbGroupNotification'");
    view = finder.findRequiredView(source, R.id.llConversationTones, "method 'onOptionClick'");
    // Each row gets its own debounced listener, so rapid repeat taps are collapsed before reaching
    // onOptionClick, which tells the rows apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onOptionClick(view);
      }
    });
    view = finder.findRequiredView(source, R.id.llContactNotifications, "method 'onOptionClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onOptionClick(view);
      }
    });
    view = finder.findRequiredView(source, R.id.llGroupNotifications, "method 'onOptionClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onOptionClick(view);
      }
    });
    // The lists hold the same three checkbox and three row views already bound above, looked up
    // again in declaration order, so the activity can enable or disable each group at once.
    target.cbList = ButterKnife.Finder.listOf(
        finder.<CheckBox>findRequiredView(source, R.id.cbNotificationTones, "field 'cbList'"), 
        finder.<CheckBox>findRequiredView(source, R.id.cbContactNotification, "field 'cbList'"), 
        finder.<CheckBox>findRequiredView(source, R.id.cbGroupNotification, "field 'cbList'"));
    target.llLists = ButterKnife.Finder.listOf(
        finder.<LinearLayout>findRequiredView(source, R.id.llConversationTones, "field 'llLists'"), 
        finder.<LinearLayout>findRequiredView(source, R.id.llContactNotifications, "field 'llLists'"), 
        finder.<LinearLayout>findRequiredView(source, R.id.llGroupNotifications, "field 'llLists'"));
  }

  @Override
  public void unbind(T target) {
    // Nulls each field bound above so the target no longer refers to its views.
    target.toolbar = null;
    target.swNotification = null;
    target.cbNotificationTones = null;
    target.cbContactNotification = null;
    target.cbGroupNotification = null;
    target.cbList = null;
    target.llLists = null;
  }
}
