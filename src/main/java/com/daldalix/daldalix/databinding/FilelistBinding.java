package com.daldalix.daldalix.databinding;

import android.widget.TableLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textview.MaterialTextView;

/**
 * Binding for layout filelist: the file list fragment's host, a status line and the banner host.
 * FileListActivity looks the views up itself and builds it.
 */
public final class FilelistBinding implements ViewBinding {
  public FilelistBinding(TableLayout rootView, CoordinatorLayout adViewFLLayout,
      FragmentContainerView filelist, MaterialTextView statusview) {
    this.rootView = rootView;
    this.adViewFLLayout = adViewFLLayout;
    this.filelist = filelist;
    this.statusview = statusview;
  }

  private final TableLayout rootView;

  public final CoordinatorLayout adViewFLLayout;

  public final FragmentContainerView filelist;

  public final MaterialTextView statusview;

  @Override
  public TableLayout getRoot() {
    return rootView;
  }
}
