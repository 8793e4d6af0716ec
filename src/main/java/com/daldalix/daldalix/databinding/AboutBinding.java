package com.daldalix.daldalix.databinding;

import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Holds the pager, tab row and coordinator of the about layout; the constructor keeps no reference
 * to rootView.
 */
public final class AboutBinding implements ViewBinding {
  public AboutBinding(RelativeLayout rootView, ViewPager viewPager, TabLayout tabLayout, CoordinatorLayout coordinatorLayout) {
    this.viewPager = viewPager;
    this.tabLayout = tabLayout;
    this.coordinatorLayout = coordinatorLayout;
  }

  public final ViewPager viewPager;

  public final TabLayout tabLayout;

  public final CoordinatorLayout coordinatorLayout;
}
