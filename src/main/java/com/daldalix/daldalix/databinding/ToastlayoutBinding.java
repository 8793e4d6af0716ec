/*
 * Wraps an already inflated toast layout whose root is a FrameLayout; it exposes no child views
 * and has no inflate method.
 */
package com.daldalix.daldalix.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ToastlayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  public ToastlayoutBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
