/*
 * View binding for dsbackup_activity. inflate builds the view tree with no parent. The constructor
 * resolves each child through DsbackupBottomsheetBinding.find, which throws on a missing id, and
 * wraps the bottom_sheet child in its own bottom-sheet binding.
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.daldalix.daldalix.R;

/**
 * Binding for layout dsbackup_activity: the list of backups, its empty view, the ad host and the
 * included bottom sheet.
 */
public final class DsbackupActivityBinding implements ViewBinding {
  private DsbackupActivityBinding(CoordinatorLayout rootView) {
    this.rootView = rootView;
    adViewBackupLayout = DsbackupBottomsheetBinding.find(rootView, R.id.adViewBackupLayout);
    backupNoSave = DsbackupBottomsheetBinding.find(rootView, R.id.backupNoSave);
    backupRecyclerView = DsbackupBottomsheetBinding.find(rootView, R.id.backup_recycler_view);
    // The bottom_sheet view must be a LinearLayout, because bind casts it to one.
    bottomSheet = DsbackupBottomsheetBinding.bind(DsbackupBottomsheetBinding.find(rootView, R.id.bottom_sheet));
  }

  private final CoordinatorLayout rootView;

  public final CoordinatorLayout adViewBackupLayout;

  public final TextView backupNoSave;

  public final RecyclerView backupRecyclerView;

  public final DsbackupBottomsheetBinding bottomSheet;

  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static DsbackupActivityBinding inflate(LayoutInflater inflater) {
    // The root must be a CoordinatorLayout, or the cast throws ClassCastException. With no parent,
    // the root gets no layout params from a container.
    return new DsbackupActivityBinding(
        (CoordinatorLayout) inflater.inflate(R.layout.dsbackup_activity, null, false));
  }
}
