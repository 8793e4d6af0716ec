package com.daldalix.daldalix.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Carries no views; constructing it checks nothing about the print dialog layout.
 */
public final class PrintDialogBinding implements ViewBinding {
  public PrintDialogBinding() {
  }

}
