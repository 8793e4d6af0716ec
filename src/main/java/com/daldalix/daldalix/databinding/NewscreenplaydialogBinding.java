/*
 * Holds the root, the name field and the small text of the new-screenplay dialog; it has no
 * inflate or bind, so whoever constructs it must supply all three views.
 */
package com.daldalix.daldalix.databinding;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textview.MaterialTextView;

public final class NewscreenplaydialogBinding implements ViewBinding {
  public NewscreenplaydialogBinding(LinearLayoutCompat rootView, AppCompatEditText screenplayname,
      MaterialTextView smallText) {
    this.rootView = rootView;
    this.screenplayname = screenplayname;
    this.smallText = smallText;
  }

  public final LinearLayoutCompat rootView;

  public final AppCompatEditText screenplayname;

  public final MaterialTextView smallText;

  @Override
  public LinearLayoutCompat getRoot() {
    return rootView;
  }
}
