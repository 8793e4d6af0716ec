/*
 * Wraps the load-error dialog content, whose root is a NestedScrollView; the binding looks up no
 * children, and getRoot returns that same scroll view.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.daldalix.daldalix.R;

public final class LoadErrorDialogViewBinding implements ViewBinding {
  public LoadErrorDialogViewBinding(NestedScrollView nestedScrollView1) {
    this.nestedScrollView1 = nestedScrollView1;
  }

  public final NestedScrollView nestedScrollView1;

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return nestedScrollView1;
  }

  /**
   * The root is inflated detached; the dialog that shows it attaches it.
   */
  @NonNull
  public static LoadErrorDialogViewBinding inflate(@NonNull LayoutInflater inflater) {
    // The cast throws ClassCastException if the layout's root is not a NestedScrollView.
    return new LoadErrorDialogViewBinding(
        (NestedScrollView) inflater.inflate(R.layout.load_error_dialog_view, null, false));
  }
}
