/*
 * Holds a purchase item's MaterialCardView root, supplied by the caller through the constructor,
 * since this binding has no inflate or bind.
 */
package com.daldalix.daldalix.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

/**
 * Wraps only the root card. No child views are bound.
 */
public final class PurchaseItemViewBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  public PurchaseItemViewBinding(@NonNull MaterialCardView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }
}
