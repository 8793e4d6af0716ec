/*
 * View binding for dsbackup_bottomsheet. bind casts the given view to a LinearLayout, and the
 * constructor fills each field through find, so construction fails at the first child the layout
 * lacks. find is package-private and is also used by DsbackupActivityBinding for its own children.
 */
package com.daldalix.daldalix.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldalix.daldalix.R;

/**
 * Binding for layout dsbackup_bottomsheet: the details of one backup and its restore button. The
 * fields keep the adapter's names; each is bound to the bottomsheet_* (or restoreButton) id beside it.
 */
public final class DsbackupBottomsheetBinding implements ViewBinding {
  /**
   * Lookups run in field order. If both bottomsheet_filename and restoreButton are absent, the
   * exception names bottomsheet_filename.
   */
  private DsbackupBottomsheetBinding(LinearLayout rootView) {
    this.rootView = rootView;
    detailsByteCount = find(rootView, R.id.bottomsheet_byteCount);
    detailsFilename = find(rootView, R.id.bottomsheet_filename);
    detailsLineCount = find(rootView, R.id.bottomsheet_lineCount);
    detailsUri = find(rootView, R.id.bottomsheet_pathText);
    detailsProvider = find(rootView, R.id.bottomsheet_provider_name);
    detailsSaveType = find(rootView, R.id.bottomsheet_savetype);
    detailsTimestamp = find(rootView, R.id.bottomsheet_timestamp);
    detailsActionButton = find(rootView, R.id.restoreButton);
  }

  private final LinearLayout rootView;

  public final TextView detailsByteCount;

  public final TextView detailsFilename;

  public final TextView detailsLineCount;

  public final TextView detailsUri;

  public final TextView detailsProvider;

  public final TextView detailsSaveType;

  public final TextView detailsTimestamp;

  public final Button detailsActionButton;

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static DsbackupBottomsheetBinding bind(View rootView) {
    // A view that is not a LinearLayout throws ClassCastException here, before any lookup runs.
    return new DsbackupBottomsheetBinding((LinearLayout) rootView);
  }

  /** Throws NullPointerException naming the child that the layout lacks. */
  static <T extends View> T find(View rootView, int id) {
    // T is inferred from the caller's assignment target, so a view of the wrong type fails with
    // ClassCastException at the caller's assignment, not inside this method.
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return view;
  }
}
