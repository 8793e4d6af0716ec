/*
 * Binds the toolbar layout, whose root view is itself the MaterialToolbar, so the binding's only
 * field also serves as its root.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.daldalix.daldalix.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ToolbarBinding implements ViewBinding {
  @NonNull
  public final MaterialToolbar dSToolbar;

  public ToolbarBinding(@NonNull MaterialToolbar dSToolbar) {
    this.dSToolbar = dSToolbar;
  }

  @Override
  @NonNull
  public MaterialToolbar getRoot() {
    // Returns the same object as the dSToolbar field.
    return dSToolbar;
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent and cast directly, so the layout's root element must be a
    // MaterialToolbar; there is no child lookup and therefore no missing-id exception.
    return new ToolbarBinding((MaterialToolbar) inflater.inflate(R.layout.toolbar, null, false));
  }
}
