/*
 * Connects the participant row's view holder to its layout. bind finds the avatar image, name,
 * about and admin views in the source and stores each in the matching holder field. unbind sets
 * all four fields back to null.
 */
package com.lordalor.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lordalor.R;
import com.lordalor.widgets.CFTextView;

public class ParticipantListAdapter$ViewHolder$$ViewBinder<T extends ParticipantListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // If the layout lacks this id, findRequiredView throws, naming the field in its message.
    view = finder.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, R.id.ivAvatar, "field 'ivAvatar'");
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tvAbout, "field 'tvAbout'");
    target.tvAbout = finder.castView(view, R.id.tvAbout, "field 'tvAbout'");
    view = finder.findRequiredView(source, R.id.tvAdmin, "field 'tvAdmin'");
    target.tvAdmin = finder.castView(view, R.id.tvAdmin, "field 'tvAdmin'");
  }

  @Override public void unbind(T target) {
    target.ivAvatar = null;
    target.tvName = null;
    target.tvAbout = null;
    target.tvAdmin = null;
  }
}
