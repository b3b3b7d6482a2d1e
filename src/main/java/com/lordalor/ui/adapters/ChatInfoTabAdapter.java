/*
 * Supplies a two-page pager with the media list at position 0 and the participant list at position
 * 1, gives each page its tab title, and records every fragment it creates in mFragmentMap by
 * position.
 */
package com.lordalor.ui.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lordalor.ui.fragments.BaseFragment;
import com.lordalor.ui.fragments.MediaListFragment;
import com.lordalor.ui.fragments.ParticipantListFragment;

import java.util.HashMap;

public class ChatInfoTabAdapter extends FragmentPagerAdapter {

  /**
   * tab constant declarations
   */
  public static final int TAB_MEDIA = 0;
  public static final int TAB_PARTICIPANTS = 1;

  /**
   * fragment map to keep reference of fragment
   */
  public HashMap<Integer, BaseFragment> mFragmentMap = new HashMap<>();

  public ChatInfoTabAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // Any position other than TAB_MEDIA gets the PARTICIPANTS title.
    return position == TAB_MEDIA ? "MEDIA" : "PARTICIPANTS";
  }

  @Override
  public BaseFragment getItem(int position) {
    BaseFragment fragment;
    if (position == TAB_MEDIA) {
      fragment = new MediaListFragment();
    } else {
      fragment = new ParticipantListFragment();
    }
    // A later call for the same position replaces the earlier entry, so the map holds the most
    // recently created fragment for each position, and entries are never removed here.
    mFragmentMap.put(position, fragment);
    return fragment;
  }

  @Override
  public int getCount() {
    return 2;
  }
}
