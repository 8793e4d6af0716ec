package com.daldalix.daldalix.databinding;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the scroll view exactly as passed; nothing here checks it for null.
 */
public final class LoadErrorDialogViewBinding implements ViewBinding {
  public LoadErrorDialogViewBinding(NestedScrollView nestedScrollView1) {
    this.nestedScrollView1 = nestedScrollView1;
  }

  public final NestedScrollView nestedScrollView1;
}
