/*
 * Binds an already-inflated clam item row: bind looks up the description text, the switch and the
 * name text under the given root, and returns a binding holding them, or throws naming the first
 * id it could not find.
 */
package com.daldalix.daldalix.databinding;

import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldalix.daldalix.R;
import com.google.android.material.textview.MaterialTextView;

public final class ClamItemViewBinding implements ViewBinding {
  public ClamItemViewBinding(LinearLayoutCompat rootView, MaterialTextView clamSettingsDescriptionText,
      SwitchCompat clamSettingsNameCheckBox, MaterialTextView clamSettingsNameText) {
    this.rootView = rootView;
    this.clamSettingsDescriptionText = clamSettingsDescriptionText;
    this.clamSettingsNameCheckBox = clamSettingsNameCheckBox;
    this.clamSettingsNameText = clamSettingsNameText;
  }

  private final LinearLayoutCompat rootView;

  public final MaterialTextView clamSettingsDescriptionText;

  public final SwitchCompat clamSettingsNameCheckBox;

  public final MaterialTextView clamSettingsNameText;

  @Override
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  public static ClamItemViewBinding bind(View rootView) {
    // id always holds the id of the lookup in progress, so after any break it names exactly the
    // view that was missing.
    int id;
    missingId: {
      id = R.id.clamSettingsDescriptionText;
      MaterialTextView clamSettingsDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (clamSettingsDescriptionText == null) {
        break missingId;
      }

      // The cast follows the first lookup, so a wrong root type surfaces as ClassCastException
      // only once the description text has been found.
      LinearLayoutCompat rootView0 = (LinearLayoutCompat) rootView;

      id = R.id.clamSettingsNameCheckBox;
      SwitchCompat clamSettingsNameCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (clamSettingsNameCheckBox == null) {
        break missingId;
      }

      id = R.id.clamSettingsNameText;
      MaterialTextView clamSettingsNameText = ViewBindings.findChildViewById(rootView, id);
      if (clamSettingsNameText == null) {
        break missingId;
      }

      return new ClamItemViewBinding(rootView0, clamSettingsDescriptionText, clamSettingsNameCheckBox,
          clamSettingsNameText);
    }
    // For example, a row lacking the switch breaks with id set to R.id.clamSettingsNameCheckBox,
    // and the message carries that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
