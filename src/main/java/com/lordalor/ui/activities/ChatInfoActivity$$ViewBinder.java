/*
 * Binds the chat-info screen's six views into the matching fields of a ChatInfoActivity target and
 * routes taps on the add button to its onAddClick. bind looks up each view by id in the given
 * source, casts it and stores it. unbind clears the same fields afterwards.
 */
package com.lordalor.ui.activities;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lordalor.R;

public class ChatInfoActivity$$ViewBinder<T extends com.lordalor.ui.activities.ChatInfoActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string is used in the error raised when a required view is missing or
        // has the wrong type, so it names the target field.
        view = finder.findRequiredView(source, R.id.appBarLayout, "field 'appBarLayout'");
        target.appBarLayout = finder.castView(view, R.id.appBarLayout, "field 'appBarLayout'");
        view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
        target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
        view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
        target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
        view = finder.findRequiredView(source, R.id.content_frame, "field 'flContent'");
        target.flContent = finder.castView(view, R.id.content_frame, "field 'flContent'");
        view = finder.findRequiredView(source, R.id.tabLayout, "field 'mTabLayout'");
        target.mTabLayout = finder.castView(view, R.id.tabLayout, "field 'mTabLayout'");
        // This description names both the field and the click method because the same lookup feeds
        // the field and the listener.
        view = finder.findRequiredView(source, R.id.fabAdd, "field 'fabAdd' and method 'onAddClick'");
        target.fabAdd = finder.castView(view, R.id.fabAdd, "field 'fabAdd'");
        // The debouncing listener sends taps to onAddClick on the bound target.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View p0) {
                        target.onAddClick();
                    }
                });
    }

    @Override
    public void unbind(T target) {
        // Each field bound above is set back to null here.
        target.appBarLayout = null;
        target.toolbar = null;
        target.mViewPager = null;
        target.flContent = null;
        target.mTabLayout = null;
        target.fabAdd = null;
    }
}
