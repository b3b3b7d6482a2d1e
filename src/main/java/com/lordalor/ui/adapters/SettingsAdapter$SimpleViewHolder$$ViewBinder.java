/*
 * Connects the settings row's view holder to its layout. bind finds the icon image, title and
 * subtitle views in the source and stores each in the holder's field, and unbind clears all three
 * references.
 */
package com.lordalor.ui.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.lordalor.R;
import com.lordalor.widgets.CFTextView;

public class SettingsAdapter$SimpleViewHolder$$ViewBinder<T extends SettingsAdapter.SimpleViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // If any id is absent from the layout, findRequiredView throws, naming the field.
    view = finder.findRequiredView(source, R.id.ivIcon, "field 'ivIcon'");
    target.ivIcon = finder.castView(view, R.id.ivIcon, "field 'ivIcon'");
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tvTitle, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.tvSubTitle, "field 'tvSubTitle'");
    target.tvSubTitle = finder.castView(view, R.id.tvSubTitle, "field 'tvSubTitle'");
  }

  @Override public void unbind(T target) {
    target.ivIcon = null;
    target.tvTitle = null;
    target.tvSubTitle = null;
  }
}
