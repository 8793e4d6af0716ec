package com.daldalix.daldalix.databinding;

import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Keeps the coordinator, web view and action button; the ConstraintLayout root is accepted but not
 * stored, and no argument is checked for null.
 */
public final class ScriptcomparelayoutBinding implements ViewBinding {
  public ScriptcomparelayoutBinding(ConstraintLayout rootView, CoordinatorLayout coordinatorLayoutMaterial,
      WebView webView, FloatingActionButton floatingActionButton) {
    this.coordinatorLayoutMaterial = coordinatorLayoutMaterial;
    this.webView = webView;
    this.floatingActionButton = floatingActionButton;
  }

  public final CoordinatorLayout coordinatorLayoutMaterial;

  public final WebView webView;

  public final FloatingActionButton floatingActionButton;
}
