package com.daldalix.daldalix.databinding;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textview.MaterialTextView;

/**
 * Stores root, edit field and label as given; the constructor does no lookup and no null check.
 */
public final class NewscreenplaydialogBinding implements ViewBinding {
  public NewscreenplaydialogBinding(LinearLayoutCompat rootView, AppCompatEditText editText,
      MaterialTextView textView) {
    this.rootView = rootView;
    this.editText = editText;
    this.textView = textView;
  }

  public final LinearLayoutCompat rootView;

  public final AppCompatEditText editText;

  public final MaterialTextView textView;
}
