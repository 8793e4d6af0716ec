/*
 * Holds direct references to the views of the script editing layout so callers can reach them
 * without repeated lookups. The two-argument inflate builds the view tree, fetches each required
 * child by id in a fixed order, and either passes them all to the constructor or throws naming the
 * first id that was absent. The three-argument inflate wraps it and may then attach the root to
 * the parent. The constructor stores the views it is given and separately looks up lockedWarning
 * on the root, so that view is not part of the required-id checks.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldalix.daldalix.DSMultiAutoCompleteTextView;
import com.daldalix.daldalix.EditScrollView;
import com.daldalix.daldalix.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;

public final class ScripteditviewBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final MaterialButton aboutFountainButton;

  @NonNull
  public final LinearLayoutCompat adSpot;

  @NonNull
  public final CoordinatorLayout adViewEditLayout;

  @NonNull
  public final MaterialButton convertToFountainButton;

  @NonNull
  public final MaterialTextView daldaLixAdView;

  @NonNull
  public final ConstraintLayout editBottomBar;

  @NonNull
  public final ConstraintLayout editBottomBarBackground;

  @NonNull
  public final FloatingActionButton editScrollDown;

  @NonNull
  public final FloatingActionButton editScrollDownLeft;

  @NonNull
  public final FloatingActionButton editScrollUp;

  @NonNull
  public final FloatingActionButton editScrollUpLeft;

  @NonNull
  public final AppCompatSeekBar editSeekbar;

  @NonNull
  public final MaterialButton newScreenplayButton;

  @NonNull
  public final LinearLayoutCompat nonFountain;

  @NonNull
  public final MaterialTextView lockedWarning;

  @NonNull
  public final EditScrollView scriptEditScrollView;

  @NonNull
  public final DSMultiAutoCompleteTextView scriptEditTextView;

  public ScripteditviewBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton aboutFountainButton, @NonNull LinearLayoutCompat adSpot,
      @NonNull CoordinatorLayout adViewEditLayout, @NonNull MaterialButton convertToFountainButton,
      @NonNull MaterialTextView daldaLixAdView, @NonNull ConstraintLayout editBottomBar,
      @NonNull ConstraintLayout editBottomBarBackground,
      @NonNull FloatingActionButton editScrollDown,
      @NonNull FloatingActionButton editScrollDownLeft, @NonNull FloatingActionButton editScrollUp,
      @NonNull FloatingActionButton editScrollUpLeft, @NonNull AppCompatSeekBar editSeekbar,
      @NonNull MaterialButton newScreenplayButton, @NonNull LinearLayoutCompat nonFountain,
      @NonNull EditScrollView scriptEditScrollView,
      @NonNull DSMultiAutoCompleteTextView scriptEditTextView) {
    this.rootView = rootView;
    this.aboutFountainButton = aboutFountainButton;
    this.adSpot = adSpot;
    this.adViewEditLayout = adViewEditLayout;
    this.convertToFountainButton = convertToFountainButton;
    this.daldaLixAdView = daldaLixAdView;
    this.editBottomBar = editBottomBar;
    this.editBottomBarBackground = editBottomBarBackground;
    this.editScrollDown = editScrollDown;
    this.editScrollDownLeft = editScrollDownLeft;
    this.editScrollUp = editScrollUp;
    this.editScrollUpLeft = editScrollUpLeft;
    this.editSeekbar = editSeekbar;
    this.newScreenplayButton = newScreenplayButton;
    this.nonFountain = nonFountain;
    // Found with findViewById on the root instead of being passed in, so inflate never verifies
    // it; findViewById yields null when no view in the tree has this id.
    this.lockedWarning = rootView.findViewById(R.id.lockedWarning);
    this.scriptEditScrollView = scriptEditScrollView;
    this.scriptEditTextView = scriptEditTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With attachToParent the root is added to parent as well.
   */
  @NonNull
  public static ScripteditviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always happens unattached first, so every required view is checked before the root
    // is added to any parent.
    ScripteditviewBinding binding = inflate(inflater, parent);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(binding.rootView);
    }
    return binding;
  }

  @NonNull
  public static ScripteditviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // Passing parent with attachToParent false lets the parent supply layout params for the root
    // while leaving the root unattached.
    View root = inflater.inflate(R.layout.scripteditview, parent, false);
    // Declared outside the labeled block so that after a break it still holds the id of the lookup
    // that failed.
    int id;
    missingId: {
    // WriteAScreenplayText must be present for inflation to succeed, but it is not stored in a
    // field or passed to the constructor.
    id = R.id.WriteAScreenplayText;
    MaterialTextView WriteAScreenplayText = ViewBindings.findChildViewById(root, id);
    if (WriteAScreenplayText == null) {
      break missingId;
    }

    // Lookups run in this order, so if several views are absent the exception names the earliest
    // one, e.g. aboutFountainButton is reported before editSeekbar.
    id = R.id.aboutFountainButton;
    MaterialButton aboutFountainButton = ViewBindings.findChildViewById(root, id);
    if (aboutFountainButton == null) {
      break missingId;
    }

    id = R.id.adSpot;
    LinearLayoutCompat adSpot = ViewBindings.findChildViewById(root, id);
    if (adSpot == null) {
      break missingId;
    }

    id = R.id.adViewEditLayout;
    CoordinatorLayout adViewEditLayout = ViewBindings.findChildViewById(root, id);
    if (adViewEditLayout == null) {
      break missingId;
    }

    id = R.id.convertToFountainButton;
    MaterialButton convertToFountainButton = ViewBindings.findChildViewById(root, id);
    if (convertToFountainButton == null) {
      break missingId;
    }

    id = R.id.daldaLixAdView;
    MaterialTextView daldaLixAdView = ViewBindings.findChildViewById(root, id);
    if (daldaLixAdView == null) {
      break missingId;
    }

    id = R.id.editBottomBar;
    ConstraintLayout editBottomBar = ViewBindings.findChildViewById(root, id);
    if (editBottomBar == null) {
      break missingId;
    }

    id = R.id.editBottomBarBackground;
    ConstraintLayout editBottomBarBackground = ViewBindings.findChildViewById(root, id);
    if (editBottomBarBackground == null) {
      break missingId;
    }

    id = R.id.editScrollDown;
    FloatingActionButton editScrollDown = ViewBindings.findChildViewById(root, id);
    if (editScrollDown == null) {
      break missingId;
    }

    id = R.id.editScrollDownLeft;
    FloatingActionButton editScrollDownLeft = ViewBindings.findChildViewById(root, id);
    if (editScrollDownLeft == null) {
      break missingId;
    }

    id = R.id.editScrollUp;
    FloatingActionButton editScrollUp = ViewBindings.findChildViewById(root, id);
    if (editScrollUp == null) {
      break missingId;
    }

    id = R.id.editScrollUpLeft;
    FloatingActionButton editScrollUpLeft = ViewBindings.findChildViewById(root, id);
    if (editScrollUpLeft == null) {
      break missingId;
    }

    id = R.id.editSeekbar;
    AppCompatSeekBar editSeekbar = ViewBindings.findChildViewById(root, id);
    if (editSeekbar == null) {
      break missingId;
    }

    id = R.id.newScreenplayButton;
    MaterialButton newScreenplayButton = ViewBindings.findChildViewById(root, id);
    if (newScreenplayButton == null) {
      break missingId;
    }

    id = R.id.nonFountain;
    LinearLayoutCompat nonFountain = ViewBindings.findChildViewById(root, id);
    if (nonFountain == null) {
      break missingId;
    }

    id = R.id.scriptEditScrollView;
    EditScrollView scriptEditScrollView = ViewBindings.findChildViewById(root, id);
    if (scriptEditScrollView == null) {
      break missingId;
    }

    id = R.id.scriptEditTextView;
    DSMultiAutoCompleteTextView scriptEditTextView = ViewBindings.findChildViewById(root, id);
    if (scriptEditTextView == null) {
      break missingId;
    }

    // The root is cast to RelativeLayout, so the layout's top-level element must be a
    // RelativeLayout or this throws ClassCastException; the other arguments follow the
    // constructor's parameter order.
    return new ScripteditviewBinding((RelativeLayout) root, aboutFountainButton, adSpot,
        adViewEditLayout, convertToFountainButton, daldaLixAdView, editBottomBar,
        editBottomBarBackground, editScrollDown, editScrollDownLeft, editScrollUp, editScrollUpLeft,
        editSeekbar, newScreenplayButton, nonFountain, scriptEditScrollView, scriptEditTextView);
    }
    // Reached only through a break out of missingId; getResourceName turns the numeric id into its
    // full name in the form package:type/entry, so a missing adSpot gives a message ending in
    // id/adSpot rather than a bare integer.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
