/*
 * View binding for the about_stats layout. inflate builds the view tree, and the constructor looks
 * up each child once by id, so callers reach the count rows and their text views through final
 * fields. getRoot returns the NestedScrollView at the top of the tree.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.daldalix.daldalix.R;

/**
 * Binding for R.layout.about_stats: the count rows of the Info tab and their containers.
 */
public final class AboutStatsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout aboutCharacterCount;

  @NonNull
  public final LinearLayout aboutPages;

  @NonNull
  public final LinearLayout aboutScenes;

  @NonNull
  public final LinearLayout aboutStats;

  @NonNull
  public final TextView aboutWordCount;

  @NonNull
  public final LinearLayout aboutWords;

  @NonNull
  public final TextView characterCount;

  @NonNull
  public final TextView pages;

  @NonNull
  public final TextView scenes;

  @NonNull
  public final TextView stats;

  /**
   * Private, so instances come only from inflate below.
   */
  private AboutStatsBinding(@NonNull NestedScrollView rootView) {
    this.rootView = rootView;
    this.aboutCharacterCount = rootView.findViewById(R.id.aboutCharacterCount);
    this.aboutPages = rootView.findViewById(R.id.aboutPages);
    this.aboutScenes = rootView.findViewById(R.id.aboutScenes);
    this.aboutStats = rootView.findViewById(R.id.aboutStats);
    this.aboutWordCount = rootView.findViewById(R.id.aboutWordCount);
    this.aboutWords = rootView.findViewById(R.id.aboutWords);
    this.characterCount = rootView.findViewById(R.id.characterCount);
    this.pages = rootView.findViewById(R.id.pages);
    this.scenes = rootView.findViewById(R.id.scenes);
    this.stats = rootView.findViewById(R.id.stats);
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached. A given parent only supplies layout params, and
    // attaching is done by addView.
    View root = inflater.inflate(R.layout.about_stats, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The cast requires the layout's root element to be a NestedScrollView; otherwise it throws
    // ClassCastException.
    return new AboutStatsBinding((NestedScrollView) root);
  }
}
