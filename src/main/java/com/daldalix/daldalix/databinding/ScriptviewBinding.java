/*
 * Holds the views of the script viewing layout: the web view showing the script, the edit and
 * scroll buttons, the seekbar and the bottom bar. Its single inflate builds the tree with no
 * parent, checks each required child by id in order, and either constructs the binding or throws
 * with the name of the first missing id.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldalix.daldalix.R;
import com.daldalix.daldalix.ScriptWebView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ScriptviewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton editButton;

  @NonNull
  public final ScriptWebView scriptView;

  @NonNull
  public final FloatingActionButton scrollDownButton;

  @NonNull
  public final FloatingActionButton scrollDownLeftButton;

  @NonNull
  public final FloatingActionButton scrollUpButton;

  @NonNull
  public final FloatingActionButton scrollUpLeftButton;

  @NonNull
  public final AppCompatSeekBar seekbar;

  @NonNull
  public final TableRow viewBottomBar;

  public ScriptviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton editButton, @NonNull ScriptWebView scriptView,
      @NonNull FloatingActionButton scrollDownButton,
      @NonNull FloatingActionButton scrollDownLeftButton,
      @NonNull FloatingActionButton scrollUpButton,
      @NonNull FloatingActionButton scrollUpLeftButton, @NonNull AppCompatSeekBar seekbar,
      @NonNull TableRow viewBottomBar) {
    this.rootView = rootView;
    this.editButton = editButton;
    this.scriptView = scriptView;
    this.scrollDownButton = scrollDownButton;
    this.scrollDownLeftButton = scrollDownLeftButton;
    this.scrollUpButton = scrollUpButton;
    this.scrollUpLeftButton = scrollUpLeftButton;
    this.seekbar = seekbar;
    this.viewBottomBar = viewBottomBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScriptviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is not attached, so
    // adding it to the screen is left to the caller.
    View root = inflater.inflate(R.layout.scriptview, null, false);
    // Kept outside the labeled block so the failing id survives the break and can be named in the
    // exception.
    int id;
    missingId: {
    // Lookups run in this order, so when several views are absent the message names the first in
    // this sequence, e.g. editButton before seekbar.
    id = R.id.editButton;
    FloatingActionButton editButton = ViewBindings.findChildViewById(root, id);
    if (editButton == null) {
      break missingId;
    }

    id = R.id.scriptView;
    ScriptWebView scriptView = ViewBindings.findChildViewById(root, id);
    if (scriptView == null) {
      break missingId;
    }

    id = R.id.scrollDownButton;
    FloatingActionButton scrollDownButton = ViewBindings.findChildViewById(root, id);
    if (scrollDownButton == null) {
      break missingId;
    }

    id = R.id.scrollDownLeftButton;
    FloatingActionButton scrollDownLeftButton = ViewBindings.findChildViewById(root, id);
    if (scrollDownLeftButton == null) {
      break missingId;
    }

    id = R.id.scrollUpButton;
    FloatingActionButton scrollUpButton = ViewBindings.findChildViewById(root, id);
    if (scrollUpButton == null) {
      break missingId;
    }

    id = R.id.scrollUpLeftButton;
    FloatingActionButton scrollUpLeftButton = ViewBindings.findChildViewById(root, id);
    if (scrollUpLeftButton == null) {
      break missingId;
    }

    id = R.id.seekbar;
    AppCompatSeekBar seekbar = ViewBindings.findChildViewById(root, id);
    if (seekbar == null) {
      break missingId;
    }

    id = R.id.viewBottomBar;
    TableRow viewBottomBar = ViewBindings.findChildViewById(root, id);
    if (viewBottomBar == null) {
      break missingId;
    }

    // The cast requires the layout's top-level element to be a ConstraintLayout; otherwise a
    // ClassCastException is thrown here.
    return new ScriptviewBinding((ConstraintLayout) root, editButton, scriptView, scrollDownButton,
        scrollDownLeftButton, scrollUpButton, scrollUpLeftButton, seekbar, viewBottomBar);
    }
    // Only reached by a break out of missingId; the resource name makes the message readable
    // instead of showing a raw integer id.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
