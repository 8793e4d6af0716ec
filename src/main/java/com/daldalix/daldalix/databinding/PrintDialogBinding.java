/*
 * Wraps the print dialog's LinearLayout root, which inflate creates detached with a null parent so
 * the caller decides where it is attached.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.daldalix.daldalix.R;

/**
 * Binding for R.layout.print_dialog; the notice has no views that the code looks up.
 */
public final class PrintDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  public PrintDialogBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrintDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // A root of any other type fails this cast with ClassCastException.
    return new PrintDialogBinding((LinearLayout) inflater.inflate(R.layout.print_dialog, null, false));
  }
}
