/*
 * Inflates the find-and-replace panel and exposes its search and replace fields, their two option
 * checkboxes and the two option rows. The two-argument inflate does the work: it inflates the
 * layout against the parent without attaching it, checks eleven children in order and keeps six of
 * them. The three-argument form then adds the root to the parent when asked.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldalix.daldalix.R;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

public final class FindreplaceBinding implements ViewBinding {
  public FindreplaceBinding(LinearLayoutCompat rootView, MaterialCheckBox matchCase,
      AppCompatEditText replaceText, LinearLayoutCompat replaceWith,
      LinearLayoutCompat searchOptionsBox, AppCompatEditText searchText,
      MaterialCheckBox wrapAround) {
    this.rootView = rootView;
    this.matchCase = matchCase;
    this.replaceText = replaceText;
    this.replaceWith = replaceWith;
    this.searchOptionsBox = searchOptionsBox;
    this.searchText = searchText;
    this.wrapAround = wrapAround;
  }

  /**
   * The same view that getRoot returns; the three-argument inflate passes it to addView.
   */
  public final LinearLayoutCompat rootView;

  public final MaterialCheckBox matchCase;

  public final AppCompatEditText replaceText;

  public final LinearLayoutCompat replaceWith;

  public final LinearLayoutCompat searchOptionsBox;

  public final AppCompatEditText searchText;

  public final MaterialCheckBox wrapAround;

  @Override
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  public static FindreplaceBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Attaching happens only after a full bind, so a panel missing a child throws before anything
    // is added to the parent.
    FindreplaceBinding binding = inflate(inflater, parent);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or addView throws
      // NullPointerException; when it is false, the two-argument form takes a null parent.
      parent.addView(binding.rootView);
    }
    return binding;
  }

  /**
   * Inflate a new view hierarchy from the specified parent {@link ViewGroup} without attaching it.
   */
  public static FindreplaceBinding inflate(LayoutInflater inflater, ViewGroup parent) {
    // Passing parent with attachToRoot false lets the inflater build LayoutParams for the parent's
    // type from the root's layout_ attributes while leaving the root detached.
    View rootView = inflater.inflate(R.layout.findreplace, parent, false);
    // id names the lookup in progress, so the final exception reports the first missing child.
    int id;
    missingId: {
      // FindTextView, pasteimage, searchimage, test and textView2 are only required to exist; each
      // is checked and then dropped.
      id = R.id.FindTextView;
      MaterialTextView FindTextView = ViewBindings.findChildViewById(rootView, id);
      if (FindTextView == null) {
        break missingId;
      }

      // The cast waits until FindTextView is found: without FindTextView the error is a
      // NullPointerException, whatever the root type.
      LinearLayoutCompat rootView0 = (LinearLayoutCompat) rootView;

      id = R.id.matchCase;
      MaterialCheckBox matchCase = ViewBindings.findChildViewById(rootView, id);
      if (matchCase == null) {
        break missingId;
      }

      id = R.id.pasteimage;
      AppCompatImageView pasteimage = ViewBindings.findChildViewById(rootView, id);
      if (pasteimage == null) {
        break missingId;
      }

      id = R.id.replaceText;
      AppCompatEditText replaceText = ViewBindings.findChildViewById(rootView, id);
      if (replaceText == null) {
        break missingId;
      }

      id = R.id.replaceWith;
      LinearLayoutCompat replaceWith = ViewBindings.findChildViewById(rootView, id);
      if (replaceWith == null) {
        break missingId;
      }

      id = R.id.searchOptionsBox;
      LinearLayoutCompat searchOptionsBox = ViewBindings.findChildViewById(rootView, id);
      if (searchOptionsBox == null) {
        break missingId;
      }

      id = R.id.searchText;
      AppCompatEditText searchText = ViewBindings.findChildViewById(rootView, id);
      if (searchText == null) {
        break missingId;
      }

      id = R.id.searchimage;
      AppCompatImageView searchimage = ViewBindings.findChildViewById(rootView, id);
      if (searchimage == null) {
        break missingId;
      }

      id = R.id.test;
      LinearLayoutCompat test = ViewBindings.findChildViewById(rootView, id);
      if (test == null) {
        break missingId;
      }

      id = R.id.textView2;
      MaterialTextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.wrapAround;
      MaterialCheckBox wrapAround = ViewBindings.findChildViewById(rootView, id);
      if (wrapAround == null) {
        break missingId;
      }

      return new FindreplaceBinding(rootView0, matchCase, replaceText,
          replaceWith, searchOptionsBox, searchText, wrapAround);
    }
    // Example: a layout missing both searchText and wrapAround fails at searchText, since the
    // checks follow a fixed order and stop at the first gap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
