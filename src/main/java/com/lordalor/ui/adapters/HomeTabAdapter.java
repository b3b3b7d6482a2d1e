/*
 * Supplies the home screen's two pages: recent chats at position 0 and the team at position 1. The
 * titles come from the caller and are looked up by page position. Each fragment made in getItem is
 * also stored in mFragmentMap under its position, so the host can reach the live page later.
 */
package com.lordalor.ui.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lordalor.ui.fragments.BaseFragment;
import com.lordalor.ui.fragments.ChatListFragment;
import com.lordalor.ui.fragments.TeamFragment;

import java.util.HashMap;

public class HomeTabAdapter extends FragmentPagerAdapter {

  /**
   * tab constant declarations
   */
  public static final int TAB_CHATS = 0;
  public static final int TAB_TEAM = 1;

  /**
   * fragment map to keep reference of fragment
   */
  public HashMap<Integer, BaseFragment> mFragmentMap = new HashMap<>();

  /**
   * Must hold a title for each of the two pages, in page order.
   */
  private String[] mTitles;

  public HomeTabAdapter(FragmentManager fm, String[] titles) {
    super(fm);
    mTitles = titles;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return mTitles[position];
  }

  @Override
  public BaseFragment getItem(int position) {
    BaseFragment fragment;
    // Any position other than TAB_CHATS gives the team page.
    if (position == TAB_CHATS) {
      fragment = new ChatListFragment();
    } else {
      fragment = new TeamFragment();
    }
    // A new fragment made for the same position replaces the old entry, so the map holds the last
    // one made for each page.
    mFragmentMap.put(position, fragment);
    return fragment;
  }

  @Override
  public int getCount() {
    // Fixed at two pages; positions 0 and 1 match TAB_CHATS and TAB_TEAM.
    return 2;
  }
}
