/*
 * Holds the views of the main layout as typed fields, so callers skip repeated lookups. inflate
 * builds the layout with no parent, and the private constructor resolves each child once by id
 * under that root. getRoot hands the root to whoever attaches it. Every field is final, so a
 * binding stays tied to the one view tree it was built from.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.daldalix.daldalix.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Binding for R.layout.main: the Read/Edit pager with its tabs, the side sheet and the wait screen.
 */
public final class MainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final WebView cheatsheet;

  @NonNull
  public final LinearLayoutCompat drawer;

  @NonNull
  public final ListView leftDrawer;

  @NonNull
  public final TabLayout pagerTabs;

  @NonNull
  public final FrameLayout screenWait;

  @NonNull
  public final ViewPager scriptpager;

  /**
   * Each lookup searches only this root's tree and runs once, so views with these ids elsewhere in
   * the window are never picked up, and later changes to the tree do not refresh the fields.
   */
  private MainBinding(@NonNull CoordinatorLayout rootView) {
    this.rootView = rootView;
    this.cheatsheet = rootView.findViewById(R.id.cheatsheet);
    this.drawer = rootView.findViewById(R.id.drawer);
    this.leftDrawer = rootView.findViewById(R.id.left_drawer);
    this.pagerTabs = rootView.findViewById(R.id.pagerTabs);
    this.screenWait = rootView.findViewById(R.id.screen_wait);
    this.scriptpager = rootView.findViewById(R.id.scriptpager);
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToRoot false returns the layout's own root unattached, so the
    // caller must add it to a window or container; the cast throws ClassCastException if that root
    // is not a CoordinatorLayout.
    return new MainBinding((CoordinatorLayout) inflater.inflate(R.layout.main, null, false));
  }
}
