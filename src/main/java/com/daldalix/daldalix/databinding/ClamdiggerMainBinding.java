/*
 * View binding for the clamdigger_main layout. inflate builds the view tree and passes it to bind.
 * bind looks up each of the twelve required children by id in a fixed order and stops at the first
 * one that is missing, throwing a NullPointerException that names its resource. Only when all
 * twelve are found does it build the binding, whose final fields then give callers direct access
 * to the views. The root ConstraintLayout is not looked up; it also serves as
 * clamdiggerConstraintLayout.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldalix.daldalix.R;

/**
 * Binding for layout clamdigger_main: the ClamDigger screen, one field per view id.
 */
public final class ClamdiggerMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CoordinatorLayout adViewClamDigLayout;

  @NonNull
  public final SwitchCompat clamDiggerCheckForThisBox;

  @NonNull
  public final Button clamDiggerDigAgainButton;

  @NonNull
  public final ConstraintLayout clamdiggerConstraintLayout;

  @NonNull
  public final TextView clamdiggerCountText;

  @NonNull
  public final TextView clamdiggerEditText;

  @NonNull
  public final TextView clamdiggerElement;

  @NonNull
  public final TextView clamdiggerExplanation;

  @NonNull
  public final TextView clamdiggerInstructionsText;

  @NonNull
  public final TextView clamdiggerOriginalText;

  @NonNull
  public final TextView clamdiggerStatus;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final Button prevButton;

  /**
   * Private, so bind is the only way to create an instance, and bind has already checked every
   * argument for null.
   */
  private ClamdiggerMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull CoordinatorLayout adViewClamDigLayout, @NonNull SwitchCompat clamDiggerCheckForThisBox,
      @NonNull Button clamDiggerDigAgainButton, @NonNull TextView clamdiggerCountText,
      @NonNull TextView clamdiggerEditText, @NonNull TextView clamdiggerElement,
      @NonNull TextView clamdiggerExplanation, @NonNull TextView clamdiggerInstructionsText,
      @NonNull TextView clamdiggerOriginalText, @NonNull TextView clamdiggerStatus,
      @NonNull Button nextButton, @NonNull Button prevButton) {
    this.rootView = rootView;
    this.adViewClamDigLayout = adViewClamDigLayout;
    this.clamDiggerCheckForThisBox = clamDiggerCheckForThisBox;
    this.clamDiggerDigAgainButton = clamDiggerDigAgainButton;
    // This field is not found by id; it is the root itself, so both fields hold the same view.
    this.clamdiggerConstraintLayout = rootView;
    this.clamdiggerCountText = clamdiggerCountText;
    this.clamdiggerEditText = clamdiggerEditText;
    this.clamdiggerElement = clamdiggerElement;
    this.clamdiggerExplanation = clamdiggerExplanation;
    this.clamdiggerInstructionsText = clamdiggerInstructionsText;
    this.clamdiggerOriginalText = clamdiggerOriginalText;
    this.clamdiggerStatus = clamdiggerStatus;
    this.nextButton = nextButton;
    this.prevButton = prevButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached.
   */
  @NonNull
  public static ClamdiggerMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClamdiggerMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached. A given parent only supplies layout params, and
    // attaching happens through addView.
    View root = inflater.inflate(R.layout.clamdigger_main, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClamdiggerMainBinding bind(@NonNull View rootView) {
    // id always holds the id currently being checked, so after a break it names the missing view.
    int id;
    // Every break in this labeled block jumps past the return to the throw below. The block itself
    // ends in a return, so control never falls through to the throw.
    missingId: {
      id = R.id.adViewClamDigLayout;
      // findChildViewById searches below the root for the id; null means the layout has no such
      // child.
      CoordinatorLayout adViewClamDigLayout = ViewBindings.findChildViewById(rootView, id);
      if (adViewClamDigLayout == null) {
        break missingId;
      }

      id = R.id.clamDiggerCheckForThisBox;
      SwitchCompat clamDiggerCheckForThisBox = ViewBindings.findChildViewById(rootView, id);
      if (clamDiggerCheckForThisBox == null) {
        break missingId;
      }

      id = R.id.clamDiggerDigAgainButton;
      Button clamDiggerDigAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (clamDiggerDigAgainButton == null) {
        break missingId;
      }

      id = R.id.clamdiggerCountText;
      TextView clamdiggerCountText = ViewBindings.findChildViewById(rootView, id);
      if (clamdiggerCountText == null) {
        break missingId;
      }

      id = R.id.clamdiggerEditText;
      TextView clamdiggerEditText = ViewBindings.findChildViewById(rootView, id);
      if (clamdiggerEditText == null) {
        break missingId;
      }

      id = R.id.clamdiggerElement;
      TextView clamdiggerElement = ViewBindings.findChildViewById(rootView, id);
      if (clamdiggerElement == null) {
        break missingId;
      }

      id = R.id.clamdiggerExplanation;
      TextView clamdiggerExplanation = ViewBindings.findChildViewById(rootView, id);
      if (clamdiggerExplanation == null) {
        break missingId;
      }

      id = R.id.clamdiggerInstructionsText;
      TextView clamdiggerInstructionsText = ViewBindings.findChildViewById(rootView, id);
      if (clamdiggerInstructionsText == null) {
        break missingId;
      }

      id = R.id.clamdiggerOriginalText;
      TextView clamdiggerOriginalText = ViewBindings.findChildViewById(rootView, id);
      if (clamdiggerOriginalText == null) {
        break missingId;
      }

      id = R.id.clamdiggerStatus;
      TextView clamdiggerStatus = ViewBindings.findChildViewById(rootView, id);
      if (clamdiggerStatus == null) {
        break missingId;
      }

      // The order of lookups decides which id is reported. If both nextButton and prevButton are
      // absent, the exception names nextButton.
      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.prevButton;
      Button prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout; otherwise it throws
      // ClassCastException.
      return new ClamdiggerMainBinding((ConstraintLayout) rootView, adViewClamDigLayout,
          clamDiggerCheckForThisBox, clamDiggerDigAgainButton, clamdiggerCountText, clamdiggerEditText,
          clamdiggerElement, clamdiggerExplanation, clamdiggerInstructionsText, clamdiggerOriginalText,
          clamdiggerStatus, nextButton, prevButton);
    }
    // getResourceName turns the numeric id into its full resource name for the message, for
    // example one ending in id/nextButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
