/*
 * Inflates and validates the backup save-item row: inflate creates the layout detached and hands
 * it to bind, which checks fourteen required children in a fixed order and wraps the root only if
 * all are present. The children it finds are dropped after their checks, so any view inside the
 * row must be reached through getRoot().
 */
package com.daldalix.daldalix.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldalix.daldalix.R;
import com.google.android.material.textview.MaterialTextView;

/**
 * Keeps only the root, so a successful bind proves that the layout holds every required child.
 */
public final class DsbackupSaveitemBinding implements ViewBinding {
  public DsbackupSaveitemBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  private final ConstraintLayout rootView;

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static DsbackupSaveitemBinding inflate(LayoutInflater inflater) {
    // With a null parent the row comes back unattached, and its root's layout_ attributes are not
    // turned into LayoutParams.
    return bind(inflater.inflate(R.layout.dsbackup_saveitem, null, false));
  }

  public static DsbackupSaveitemBinding bind(View rootView) {
    // id is set before every lookup, so when the labeled block is left early it still names the
    // child that failed.
    int id;
    missingId: {
      id = R.id.backupIcon;
      // Each lookup returns its result through a generic unchecked cast, so a child with the right
      // id but a different class fails here with ClassCastException.
      AppCompatImageView backupIcon = ViewBindings.findChildViewById(rootView, id);
      if (backupIcon == null) {
        break missingId;
      }

      // The cast sits after the first lookup: a missing backupIcon throws NullPointerException
      // even when the root is not a ConstraintLayout, and ClassCastException comes only once
      // backupIcon is found.
      ConstraintLayout rootView0 = (ConstraintLayout) rootView;

      id = R.id.saveitem_at;
      AppCompatImageView saveitemAt = ViewBindings.findChildViewById(rootView, id);
      if (saveitemAt == null) {
        break missingId;
      }

      id = R.id.saveitem_byteCount;
      MaterialTextView saveitemByteCount = ViewBindings.findChildViewById(rootView, id);
      if (saveitemByteCount == null) {
        break missingId;
      }

      id = R.id.saveitem_byteText;
      MaterialTextView saveitemByteText = ViewBindings.findChildViewById(rootView, id);
      if (saveitemByteText == null) {
        break missingId;
      }

      id = R.id.saveitem_divider;
      // The divider is looked up as a plain View, so a view of any type with this id passes.
      View saveitemDivider = ViewBindings.findChildViewById(rootView, id);
      if (saveitemDivider == null) {
        break missingId;
      }

      id = R.id.saveitem_filename;
      MaterialTextView saveitemFilename = ViewBindings.findChildViewById(rootView, id);
      if (saveitemFilename == null) {
        break missingId;
      }

      id = R.id.saveitem_id;
      MaterialTextView saveitemId = ViewBindings.findChildViewById(rootView, id);
      if (saveitemId == null) {
        break missingId;
      }

      id = R.id.saveitem_lineCount;
      MaterialTextView saveitemLineCount = ViewBindings.findChildViewById(rootView, id);
      if (saveitemLineCount == null) {
        break missingId;
      }

      id = R.id.saveitem_linesText;
      MaterialTextView saveitemLinesText = ViewBindings.findChildViewById(rootView, id);
      if (saveitemLinesText == null) {
        break missingId;
      }

      id = R.id.saveitem_pathText;
      MaterialTextView saveitemPathText = ViewBindings.findChildViewById(rootView, id);
      if (saveitemPathText == null) {
        break missingId;
      }

      id = R.id.saveitem_provider_name;
      MaterialTextView saveitemProviderName = ViewBindings.findChildViewById(rootView, id);
      if (saveitemProviderName == null) {
        break missingId;
      }

      id = R.id.saveitem_savetype;
      MaterialTextView saveitemSavetype = ViewBindings.findChildViewById(rootView, id);
      if (saveitemSavetype == null) {
        break missingId;
      }

      id = R.id.saveitem_timestamp;
      MaterialTextView saveitemTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (saveitemTimestamp == null) {
        break missingId;
      }

      id = R.id.saveitem_to;
      MaterialTextView saveitemTo = ViewBindings.findChildViewById(rootView, id);
      if (saveitemTo == null) {
        break missingId;
      }

      return new DsbackupSaveitemBinding(rootView0);
    }
    // Checks stop at the first gap: if both saveitem_filename and saveitem_to were missing, the
    // message names only saveitem_filename.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
