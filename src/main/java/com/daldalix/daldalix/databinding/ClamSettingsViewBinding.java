package com.daldalix.daldalix.databinding;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * Keeps only the RecyclerView; the LinearLayoutCompat root passed in is not stored.
 */
public final class ClamSettingsViewBinding implements ViewBinding {
  public ClamSettingsViewBinding(LinearLayoutCompat rootView, RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
  }

  public final RecyclerView recyclerView;
}
