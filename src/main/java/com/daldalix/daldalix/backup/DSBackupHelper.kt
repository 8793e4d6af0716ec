/*
 * Owns the SQLite database of script backups. It creates the backup table and inserts a compressed
 * snapshot of a script with its size, line count, source URI and save reason, then trims the table
 * to the number of saves set in preferences. saveScript calls pruneOldSaves only after a
 * successful insert and shows a toast when the insert fails. A version change in either direction
 * drops the table and recreates it empty. compress and decompress convert between text and
 * deflate-compressed bytes, and saveReasonLabels gives the styled label for each save reason code.
 */
package com.daldalix.daldalix.backup

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.daldalix.daldalix.R
import com.daldalix.daldalix.Script
import com.daldalix.daldalix.backup.DSBackupContract.BackupEntry
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import unnamed.StringAndMathHelpers

class DSBackupHelper(var context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION), Parcelable {

  /**
   * Supplies prefsMaxSaves to pruneOldSaves.
   */
  var prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

  companion object {
    // Database info
    private const val DB_NAME: String = "DSBackup.db"
    // Changing this number makes onUpgrade or onDowngrade run, and both discard every stored
    // backup.
    private const val DB_VERSION: Int = 1

    @Suppress("unused")
    @JvmField
    val CREATOR = object: Parcelable.Creator<DSBackupHelper> {
      override fun newArray(size: Int): Array<DSBackupHelper?> {
        return arrayOfNulls(size)
      }

      override fun createFromParcel(`in`: Parcel): DSBackupHelper {
        val parcelHelper = DSBackupHelper(`in`.readValue(Context::class.java.classLoader) as Context)
        parcelHelper.context = `in`.readValue(Context::class.java.classLoader) as Context
        parcelHelper.prefs = `in`.readValue(SharedPreferences::class.java.classLoader) as SharedPreferences
        return parcelHelper
      }

    }

    // Labels for each save type
    val saveReasonLabels: Array<String> = arrayOf("<font color=\"#8BC34A\">Auto-saved</font>",
                                                  "<font color=\"#5C6BC0\">Manually saved</font>",
                                                  "<font color=\"#4CAF50\">Auto-saved</font>")

// Encodes the text as UTF-8 and deflates it in zlib format. Closing the deflater stream writes the
// remaining compressed data and trailer, so the bytes are taken only after close. A null argument
// throws NullPointerException.
@Throws(IOException::class)
fun compress(str: String?): ByteArray {
    val bytes: ByteArray = str!!.toByteArray(Charset.forName("UTF-8"))
    val targetStream: ByteArrayOutputStream = ByteArrayOutputStream(bytes.size)
    val zipStream: DeflaterOutputStream = DeflaterOutputStream(targetStream)
    zipStream.write(bytes)
    zipStream.close()
    targetStream.close()
    return targetStream.toByteArray()
}
 
// Inflates one byte at a time until end of stream, then decodes the bytes with the platform
// default charset. A null array makes ByteArrayInputStream throw NullPointerException.
fun decompress(compressed: ByteArray?): String {
    val bis: ByteArrayInputStream = ByteArrayInputStream(compressed)
    val inflaterStream: InflaterInputStream = InflaterInputStream(bis)
    val bos: ByteArrayOutputStream = ByteArrayOutputStream(512)
    var b: Int
    while (inflaterStream.read().also{ b = it } != -1) {
        bos.write(b)
    }
    bos.close()
    inflaterStream.close()
    bis.close()
    return bos.toString()
}
  }
  /**
   * Returns without writing when the script or database is null, or when the script's URI is the
   * Uri.EMPTY instance itself.
   */
  fun saveScript(database: SQLiteDatabase?, script: Script?, saveReason: Int) {
    if (script == null || database == null || script.uri === Uri.EMPTY) return
    val saveFilename: String = script.getFileName(script.uri)
    val scriptContent: String = script.text
    val sourceURI: String = script.uri.toString()
    // Stays -1 when compress throws IOException, which the catch swallows, so that failure takes
    // the same toast path as a failed insert.
    var putResult: Long = -1L
    try {
      val databaseEntry: ContentValues = ContentValues().apply {
        put(DSBackupContract.BackupEntry.COLUMN_NAME_SCRIPT_CONTENT, compress(scriptContent))
        put(DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_FILENAME, saveFilename)
        put(DSBackupContract.BackupEntry.COLUMN_NAME_ENTRY_URI, sourceURI)
        put(DSBackupContract.BackupEntry.COLUMN_NAME_TIMESTAMP, System.currentTimeMillis())
        put(DSBackupContract.BackupEntry.COLUMN_NAME_SAVE_REASON, saveReason)
        // Counts the bytes of the uncompressed UTF-8 text, not of the stored blob.
        put(DSBackupContract.BackupEntry.COLUMN_NAME_BYTE_COUNT,
                scriptContent.toByteArray(Charset.forName("UTF-8")).size)
        // CRLF is tried before the single-character breaks, so it counts as one break. "a\r\nb\n"
        // splits into a, b and an empty piece, giving 3; empty text gives 1.
        put(DSBackupContract.BackupEntry.COLUMN_NAME_LINE_COUNT,
            Regex("\r\n|\r|\n").split(scriptContent).toTypedArray().size)
      }
      // insert returns the new row id, or -1 on error.
      putResult = database.insert(BackupEntry.TABLE_NAME, null, databaseEntry)
    } catch (e: IOException) {
    }
    if (putResult != -1L) pruneOldSaves(database)
    else {
      Toast.makeText(context, context.getString(R.string.sqlite_exception_toast) + script.getFileName(script.uri),
                     Toast.LENGTH_LONG).show()
      Log.e("DaldaLix", "Error saving script to backup database!")
    }

  }

  /**
   * The limit preference is stored as a string and defaults to "100". A non-numeric value throws
   * NumberFormatException.
   */
  fun pruneOldSaves(db: SQLiteDatabase) {
    // Keep only the newest maxSaves entries and delete the older ones.
    val maxSaves: Long = prefs.getString("prefsMaxSaves", "100")!!.toInt().toLong()

    // Rows are ordered newest first, and in SQLite LIMIT -1 means no limit. The subquery therefore
    // selects every row past the OFFSET, and all of those rows are deleted.
    db.delete(BackupEntry.TABLE_NAME, StringAndMathHelpers.joinIntAndStrings(maxSaves.toInt(),
        "${BackupEntry.COLUMN_NAME_ENTRY_ID} IN (SELECT ${BackupEntry.COLUMN_NAME_ENTRY_ID} FROM ${BackupEntry.TABLE_NAME} " +
            "ORDER BY ${BackupEntry.COLUMN_NAME_TIMESTAMP} DESC LIMIT -1 OFFSET ", ")"), null)
  }
  /**
   * Returns 0 because the parcel holds no file descriptors.
   */
  override fun describeContents(): Int {
    return 0
  }

  /**
   * The table is dropped first, so creation never fails on a leftover table.
   */
  override fun onCreate(db: SQLiteDatabase) {
    val sqlCreateEntries: String = (
      "CREATE TABLE ${BackupEntry.TABLE_NAME} (" +
      "${BackupEntry.COLUMN_NAME_ENTRY_ID} INTEGER PRIMARY KEY," +
      "${BackupEntry.COLUMN_NAME_ENTRY_FILENAME} TEXT," +
      "${BackupEntry.COLUMN_NAME_SCRIPT_CONTENT} BLOB," +
      "${BackupEntry.COLUMN_NAME_ENTRY_URI} TEXT," +
      "${BackupEntry.COLUMN_NAME_TIMESTAMP} INTEGER," +
      "${BackupEntry.COLUMN_NAME_SAVE_REASON} TEXT," +
      "${BackupEntry.COLUMN_NAME_BYTE_COUNT} INTEGER," +
      "${BackupEntry.COLUMN_NAME_LINE_COUNT} INTEGER" +
      " )")
    val sqlDeleteTable: String = "DROP TABLE IF EXISTS ${BackupEntry.TABLE_NAME}"
    db.execSQL(sqlDeleteTable)
    db.execSQL(sqlCreateEntries)
  }

  /**
   * Recreates the table empty, so every version change loses all backups.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    db.execSQL("DROP TABLE IF EXISTS ${BackupEntry.TABLE_NAME}")
    onCreate(db)
  }

  /**
   * Downgrades are handled like upgrades. Without this override, SQLiteOpenHelper throws on a
   * downgrade.
   */
  override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    onUpgrade(db, oldVersion, newVersion)
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeValue(context)
    dest.writeValue(prefs)
  }


}
