package com.daldalix.daldalix.databinding;

import androidx.annotation.NonNull;
import com.google.android.material.textview.MaterialTextView;
import androidx.viewbinding.ViewBinding;

/**
 * Binding holding just the root MaterialTextView, with no child view fields.
 */
public final class SuggestionTextviewBinding implements ViewBinding {
  @NonNull
  private final MaterialTextView rootView;

  /**
   * Only the root view is kept here. Children are not resolved.
   */
  public SuggestionTextviewBinding(@NonNull MaterialTextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialTextView getRoot() {
    return rootView;
  }
}
