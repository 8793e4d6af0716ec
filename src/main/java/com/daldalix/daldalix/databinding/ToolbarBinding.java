package com.daldalix.daldalix.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * The toolbar is the layout's root, so there is no separate rootView field.
 */
public final class ToolbarBinding implements ViewBinding {
  @NonNull
  public final MaterialToolbar toolbar;

  public ToolbarBinding(@NonNull MaterialToolbar toolbar) {
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public MaterialToolbar getRoot() {
    // Returns the same object as the toolbar field.
    return toolbar;
  }
}
