/*
 * Wraps the sidebar list item's LinearLayout root; it has no inflate method and exposes no child
 * views, so callers build it from an already inflated view.
 */
package com.daldalix.daldalix.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class SidebarListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  public SidebarListItemBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
