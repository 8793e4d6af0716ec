/*
 * Gives typed access to the speech screen's views: the ad host, the skip note, the line being
 * spoken and the stop button. inflate creates the tree without a parent, and the constructor
 * resolves each view once by id. RestoreOrStopClickListener reaches stopplay through this binding
 * to start its animation.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.daldalix.daldalix.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Binding for R.layout.speech: the ad row, the skip note, the spoken line and the stop button.
 */
public final class SpeechBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CoordinatorLayout adViewSpeechLayout;

  @NonNull
  public final TextView speechSkipTextView;

  @NonNull
  public final TextView spokenline;

  @NonNull
  public final FloatingActionButton stopplay;

  /**
   * Each view is found once under this root; the fields are final and are not looked up again.
   */
  private SpeechBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.adViewSpeechLayout = rootView.findViewById(R.id.adViewSpeechLayout);
    this.speechSkipTextView = rootView.findViewById(R.id.speechSkipTextView);
    this.spokenline = rootView.findViewById(R.id.spokenline);
    this.stopplay = rootView.findViewById(R.id.stopplay);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeechBinding inflate(@NonNull LayoutInflater inflater) {
    // The cast throws ClassCastException if the layout's root is not a LinearLayout; the caller
    // attaches the detached tree.
    return new SpeechBinding((LinearLayout) inflater.inflate(R.layout.speech, null, false));
  }
}
