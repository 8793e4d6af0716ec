/*
 * Binds an already-inflated clam settings screen by finding its single RecyclerView under the
 * given root; the binding holds that list and the root.
 */
package com.daldalix.daldalix.databinding;

import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldalix.daldalix.R;

/**
 * Binding for layout clam_settings_view: the list of every ClamDigger issue.
 */
public final class ClamSettingsViewBinding implements ViewBinding {
  public ClamSettingsViewBinding(LinearLayoutCompat rootView, RecyclerView clamSettingsRecyclerView) {
    this.rootView = rootView;
    this.clamSettingsRecyclerView = clamSettingsRecyclerView;
  }

  private final LinearLayoutCompat rootView;

  public final RecyclerView clamSettingsRecyclerView;

  @Override
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  public static ClamSettingsViewBinding bind(View rootView) {
    int id = R.id.clamSettingsRecyclerView;
    RecyclerView clamSettingsRecyclerView = ViewBindings.findChildViewById(rootView, id);
    if (clamSettingsRecyclerView == null) {
      // A missing list is reported as a NullPointerException carrying the resource name of
      // R.id.clamSettingsRecyclerView, instead of a binding with a null field.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root must be a LinearLayoutCompat; any other type fails this cast.
    return new ClamSettingsViewBinding((LinearLayoutCompat) rootView, clamSettingsRecyclerView);
  }
}
