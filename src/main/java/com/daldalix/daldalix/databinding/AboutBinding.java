/*
 * Wraps the inflated about layout so callers reach its pager, tab strip and ad container through
 * fields instead of repeated lookups; inflate is the only factory and fills every field once.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.daldalix.daldalix.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Holds the pager, tab row and ad coordinator of the about layout.
 */
public final class AboutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewPager aboutPager;

  @NonNull
  public final TabLayout aboutPagerTabs;

  @NonNull
  public final CoordinatorLayout adViewAboutLayout;

  public AboutBinding(@NonNull RelativeLayout rootView, @NonNull ViewPager aboutPager,
      @NonNull TabLayout aboutPagerTabs, @NonNull CoordinatorLayout adViewAboutLayout) {
    this.rootView = rootView;
    this.aboutPager = aboutPager;
    this.aboutPagerTabs = aboutPagerTabs;
    this.adViewAboutLayout = adViewAboutLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToRoot false returns the layout's own root detached, and the root's
    // layout_ attributes are not turned into LayoutParams.
    View root = inflater.inflate(R.layout.about, null, false);
    // The cast throws ClassCastException if the layout root is not a RelativeLayout.
    return new AboutBinding((RelativeLayout) root, root.findViewById(R.id.about_pager),
        root.findViewById(R.id.about_pager_tabs), root.findViewById(R.id.adViewAboutLayout));
  }
}
