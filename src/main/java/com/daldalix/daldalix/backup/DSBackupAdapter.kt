/*
 * Shows backup database rows as cards in a RecyclerView and opens a details bottom sheet for a
 * tapped card. The cursor given to the constructor feeds bindViewHolder, which reads one row per
 * card. A click re-queries the row by the id shown on the card and fills the activity's bottom
 * sheet from that new cursor. Both paths resolve the provider name the same way: a file scheme
 * gets a string resource, other URIs are looked up in DSBackupContract.knownProviders by
 * lower-cased authority, and unmatched URIs keep the raw authority. Save reasons become styled
 * text from DSBackupHelper.saveReasonLabels.
 */
package com.daldalix.daldalix.backup

import android.database.Cursor
import android.net.Uri
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.daldalix.daldalix.R
import com.daldalix.daldalix.databinding.DsbackupSaveitemBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textview.MaterialTextView
import java.text.SimpleDateFormat
import java.util.Locale
import unnamed.RestoreOrStopClickListener

/**
 * activity supplies the database, the bottom sheet binding and the sheet behavior that onClick
 * uses.
 */
class DSBackupAdapter(cursor: Cursor, val activity: DSBackupActivity) : CursorRecyclerAdapter<DSBackupAdapter.DSBackupViewHolder>(cursor) {

  init {
    this.cursor = cursor
    isDataValid = true
    // Looked up once. getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no
    // _id column, so construction fails early.
    idColumnIndex = cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_ID)
    // RecyclerView rejects this call once observers are registered, so it belongs in init, before
    // the adapter is attached.
    setHasStableIds(true)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DSBackupViewHolder {
    return DSBackupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.dsbackup_saveitem, parent, false))
  }

  override fun bindViewHolder(holder: DSBackupViewHolder, cursor: Cursor) {
    var tempView: MaterialTextView = holder.providerNameText
    // Extract data from the database cursor and display it in an appropriate view. If the data is missing
    // or otherwise corrupted, log the error and skip populating the card at this position in the UI.
    try {
      tempView = holder.filenameText
      tempView.text = cursor.getString(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_FILENAME))
      val parsedURI: Uri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_URI)))
      tempView = holder.idText
      // Formatted with Locale.US so the id has ASCII digits, because onClick reads this text back
      // as its query argument.
      tempView.text = "%d".format(Locale.US, cursor.getInt(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_ID)))
      tempView = holder.providerNameText
      tempView.text = parsedURI.authority
      tempView = holder.saveTypeText
      // The save reason integer indexes saveReasonLabels directly, so the valid values are 0 to 2.
      // The label's HTML font markup becomes styled text.
      tempView.text = HtmlCompat.fromHtml(DSBackupHelper.saveReasonLabels[
          cursor.getInt(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_SAVE_REASON))], HtmlCompat.FROM_HTML_MODE_LEGACY)
      tempView = holder.byteCountText
      // Shown in kilobytes of 1000 bytes with two decimals: a byte count of 1500 gives 1.50.
      tempView.text = "%.2f".format(Locale.US, cursor.getInt(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_BYTE_COUNT)).toFloat().div(1000))
      tempView = holder.lineCountText
      tempView.text = "%d".format(Locale.US, cursor.getInt(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_LINE_COUNT)))
      tempView = holder.timestampText
      // Measured against the current time with one-second resolution, giving text such as "5
      // minutes ago".
      tempView.text = DateUtils.getRelativeTimeSpanString(
          cursor.getLong(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_TIMESTAMP)), System.currentTimeMillis(),
          DateUtils.SECOND_IN_MILLIS)
      // The provider name starts as the raw authority set above. A file URI replaces it with the
      // local storage string. For other URIs, the lower-cased authority is compared with each
      // known authority, the first match wins, and an unmatched URI keeps the authority.
      if ("file".equals(parsedURI.scheme!!.lowercase(Locale.getDefault()))) {
        tempView = holder.providerNameText
        tempView.setText(R.string.local_storage)
        tempView = holder.pathText
        tempView.text = parsedURI.path
      } else {
        for (knownProvider: Array<String> in DSBackupContract.knownProviders) {
          val providerAuthority: String = knownProvider[0]
          if (parsedURI.authority!!.lowercase(Locale.getDefault()).equals(providerAuthority)) {
            tempView = holder.providerNameText
            tempView.text = knownProvider[1]
            break
          }
        }
      }
      tempView = holder.pathText
      tempView.text = if (parsedURI.authority!!.endsWith(".documents")) parsedURI.path else parsedURI.toString()
    } catch (e: IllegalArgumentException) {
      Log.e("DaldaLix", "Database error", e)
    }
  }

  /**
   * Holds one card's text views. As an inner class it reaches the adapter's activity for the click
   * handler.
   */
  inner class DSBackupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    init {
      // Initialize the binding
      DsbackupSaveitemBinding.bind(itemView)

      // Define click listener for the ViewHolder's View.
      itemView.setOnClickListener(this)
    }

    /**
     * Property initializers run after the init block above, in declaration order. This is harmless
     * because onClick reads these views only when a click arrives later.
     */
    val filenameText: MaterialTextView = itemView.findViewById<MaterialTextView>(R.id.saveitem_filename)
    val timestampText: MaterialTextView = itemView.findViewById<MaterialTextView>(R.id.saveitem_timestamp)
    val saveTypeText: MaterialTextView = itemView.findViewById<MaterialTextView>(R.id.saveitem_savetype)
    val providerNameText: MaterialTextView = itemView.findViewById<MaterialTextView>(R.id.saveitem_provider_name)
    val pathText: MaterialTextView = itemView.findViewById<MaterialTextView>(R.id.saveitem_pathText)
    val idText: MaterialTextView = itemView.findViewById<MaterialTextView>(R.id.saveitem_id)
    val byteCountText: MaterialTextView = itemView.findViewById<MaterialTextView>(R.id.saveitem_byteCount)
    val lineCountText: MaterialTextView = itemView.findViewById<MaterialTextView>(R.id.saveitem_lineCount)

    /**
     * Re-reads the tapped row from the database rather than the adapter cursor, keyed by the id
     * text shown on the card, then fills and expands the activity's bottom sheet.
     */
    override fun onClick(view: View) {
      if (activity == null) return
      val targetID: String = idText.text.toString()
      val projection: Array<String> = arrayOf(
          DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_ID,
          DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_FILENAME,
          DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_URI,
          DSBackupContract.BackupEntry.COLUMN_NAME_TIMESTAMP,
          DSBackupContract.BackupEntry.COLUMN_NAME_SAVE_REASON,
          DSBackupContract.BackupEntry.COLUMN_NAME_BYTE_COUNT,
          DSBackupContract.BackupEntry.COLUMN_NAME_LINE_COUNT
      )
      // SQLite column names are case-insensitive, so _ID matches _id. LIKE with a digits-only
      // argument and no wildcards matches just that id.
      val cursor: Cursor = activity.db.query(DSBackupContract.BackupEntry.TABLE_NAME, projection, "_ID LIKE ?", arrayOf(targetID), null, null, null)
      cursor.moveToFirst()
      activity.dsbackupActivityBinding.bottomSheet.detailsFilename.setText(
          cursor.getString(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_FILENAME)))
      val parsedURI: Uri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_URI)))
      activity.dsbackupActivityBinding.bottomSheet.detailsUri.setText(parsedURI.toString())
      activity.dsbackupActivityBinding.bottomSheet.detailsProvider.setText(parsedURI.authority)
      activity.dsbackupActivityBinding.bottomSheet.detailsSaveType.setText(HtmlCompat.fromHtml(DSBackupHelper.saveReasonLabels[
          cursor.getInt(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_SAVE_REASON))], HtmlCompat.FROM_HTML_MODE_LEGACY))
      // The sheet shows the raw byte count, unlike the kilobyte figure on the card.
      activity.dsbackupActivityBinding.bottomSheet.detailsByteCount.text = "%d".format(Locale.getDefault(), cursor.getInt(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_BYTE_COUNT)))
      activity.dsbackupActivityBinding.bottomSheet.detailsLineCount.text = "%d".format(Locale.getDefault(), cursor.getInt(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_LINE_COUNT)))
      // The pattern renders the stored epoch milliseconds as weekday, month, day, 24-hour time,
      // time zone and year in the default locale.
      val dateFormat = SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.getDefault())
      activity.dsbackupActivityBinding.bottomSheet.detailsTimestamp.setText(dateFormat.format(cursor.getLong(cursor.getColumnIndexOrThrow(DSBackupContract.BackupEntry.COLUMN_NAME_TIMESTAMP))))
      // Same provider lookup as bindViewHolder, except that file URIs show the external storage
      // string.
      if ("file" == parsedURI.scheme!!.lowercase(Locale.getDefault())) {
        activity.dsbackupActivityBinding.bottomSheet.detailsProvider.text = activity.getString(R.string.external_storage)
      } else {
        for (knownProvider: Array<String> in DSBackupContract.knownProviders) {
          val providerAuthority: String = knownProvider[0]
          if (providerAuthority == parsedURI.authority!!.lowercase(Locale.getDefault())) {
            activity.dsbackupActivityBinding.bottomSheet.detailsProvider.text = knownProvider[1]
            break
          }
        }
      }
      // The provider row is hidden when its text still contains the raw authority, meaning no
      // known name matched, and the URI is not a file URI; otherwise it shows.
      activity.dsbackupActivityBinding.bottomSheet.detailsProvider.visibility = if (activity.dsbackupActivityBinding.bottomSheet.detailsProvider.text.toString().contains(parsedURI.authority!!) && "file" != parsedURI.scheme!!.lowercase(Locale.getDefault())) View.GONE else View.VISIBLE
      // The listener is replaced on every click, so the action button targets the entry now shown.
      activity.dsbackupActivityBinding.bottomSheet.detailsActionButton.setOnClickListener(RestoreOrStopClickListener(activity, 0, targetID))
      // Expanding the sheet is what makes the filled details visible.
      activity.behavior.state = BottomSheetBehavior.STATE_EXPANDED
      // Closed only after every column has been read, since all the values above come from this
      // cursor.
      cursor.close()
    }
  }

}
