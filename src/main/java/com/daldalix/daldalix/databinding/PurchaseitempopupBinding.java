/*
 * Gives typed access to the purchase popup's views: two buttons, three text views, a container for
 * the offers and a progress bar, all under a scrolling root. inflate creates the tree without a
 * parent, and the constructor resolves each view once by id. The fields then stay fixed for the
 * binding's lifetime, so code that fills offerList or toggles progress works on this exact tree.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import com.daldalix.daldalix.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for R.layout.purchaseitempopup: the remove-ads offers popup.
 */
public final class PurchaseitempopupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final TextView description;

  @NonNull
  public final MaterialButton dismissButton;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView messageView;

  @NonNull
  public final LinearLayoutCompat offerList;

  @NonNull
  public final ProgressBar progress;

  /**
   * Lookups are scoped to this root, so a second popup inflated from the same layout gets its own
   * independent set of views.
   */
  private PurchaseitempopupBinding(@NonNull ScrollView rootView) {
    this.rootView = rootView;
    this.closeButton = rootView.findViewById(R.id.closeButton);
    this.description = rootView.findViewById(R.id.description);
    this.dismissButton = rootView.findViewById(R.id.dismissButton);
    this.messageText = rootView.findViewById(R.id.messageText);
    this.messageView = rootView.findViewById(R.id.messageView);
    this.offerList = rootView.findViewById(R.id.offerList);
    this.progress = rootView.findViewById(R.id.progress);
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PurchaseitempopupBinding inflate(@NonNull LayoutInflater inflater) {
    // The inflated root must be a ScrollView or the cast throws ClassCastException; it is returned
    // detached, for the caller to place in a dialog or window.
    return new PurchaseitempopupBinding(
        (ScrollView) inflater.inflate(R.layout.purchaseitempopup, null, false));
  }
}
