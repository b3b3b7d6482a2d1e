/*
 * Binds and clears the four view fields of MentionSuggestionAdapter's holder. bind looks up
 * rlContainer, ivAvatar, tvName and tvUserName by id in the source view and casts each to its
 * field type, failing with the quoted field name when an id is absent. unbind sets all four back
 * to null, so the holder no longer keeps the views.
 */
package com.lordalor.ui.adapters;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lordalor.R;
import com.lordalor.widgets.CFTextView;

public class MentionSuggestionAdapter$ViewHolder$$ViewBinder<T extends MentionSuggestionAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rlContainer, "field 'rlContainer'");
    target.rlContainer = finder.castView(view, R.id.rlContainer, "field 'rlContainer'");
    view = finder.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, R.id.ivAvatar, "field 'ivAvatar'");
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tvUserName, "field 'tvUserName'");
    target.tvUserName = finder.castView(view, R.id.tvUserName, "field 'tvUserName'");
  }

  @Override public void unbind(T target) {
    target.rlContainer = null;
    target.ivAvatar = null;
    target.tvName = null;
    target.tvUserName = null;
  }
}
