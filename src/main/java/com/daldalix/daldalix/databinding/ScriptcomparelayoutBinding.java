/*
 * Inflates the script-compare screen, checks for its ad coordinator, diff WebView and print
 * button, and stores each of them under two field names. inflate creates the layout detached and
 * passes it to bind, which returns a binding or throws an error naming the first missing id.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldalix.daldalix.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Binding for layout scriptcomparelayout. The activity reads the views under their ids' names
 * (adViewCompareLayout, diffView, printdiffbutton); the older names stay as the same views.
 */
public final class ScriptcomparelayoutBinding implements ViewBinding {
  public ScriptcomparelayoutBinding(ConstraintLayout rootView, CoordinatorLayout coordinatorLayoutMaterial,
      WebView webView, FloatingActionButton floatingActionButton) {
    this.rootView = rootView;
    this.coordinatorLayoutMaterial = coordinatorLayoutMaterial;
    this.webView = webView;
    this.floatingActionButton = floatingActionButton;
    // Each alias gets the same reference as its partner field, so both names always point to one
    // view object, and a change made through either name shows through the other.
    this.adViewCompareLayout = coordinatorLayoutMaterial;
    this.diffView = webView;
    this.printdiffbutton = floatingActionButton;
  }

  private final ConstraintLayout rootView;

  public final CoordinatorLayout coordinatorLayoutMaterial;

  public final WebView webView;

  public final FloatingActionButton floatingActionButton;

  public final CoordinatorLayout adViewCompareLayout;

  public final WebView diffView;

  public final FloatingActionButton printdiffbutton;

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ScriptcomparelayoutBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.scriptcomparelayout, null, false));
  }

  public static ScriptcomparelayoutBinding bind(View rootView) {
    // id tracks the lookup in progress, so a layout missing both diffView and printdiffbutton
    // reports diffView.
    int id;
    missingId: {
      id = R.id.adViewCompareLayout;
      CoordinatorLayout adViewCompareLayout = ViewBindings.findChildViewById(rootView, id);
      if (adViewCompareLayout == null) {
        break missingId;
      }
      id = R.id.diffView;
      WebView diffView = ViewBindings.findChildViewById(rootView, id);
      if (diffView == null) {
        break missingId;
      }
      id = R.id.printdiffbutton;
      FloatingActionButton printdiffbutton = ViewBindings.findChildViewById(rootView, id);
      if (printdiffbutton == null) {
        break missingId;
      }
      // Arguments follow the constructor order: the coordinator fills coordinatorLayoutMaterial
      // and adViewCompareLayout, the WebView fills webView and diffView, and the button fills
      // floatingActionButton and printdiffbutton. The root cast comes last, so a missing child is
      // reported before a wrong root type.
      return new ScriptcomparelayoutBinding((ConstraintLayout) rootView, adViewCompareLayout, diffView,
          printdiffbutton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
