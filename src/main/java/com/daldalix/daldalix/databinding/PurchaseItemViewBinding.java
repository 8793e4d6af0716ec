package com.daldalix.daldalix.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Carries no views; constructing it checks nothing about the purchase item layout.
 */
public final class PurchaseItemViewBinding implements ViewBinding {
  public PurchaseItemViewBinding() {
  }

}
