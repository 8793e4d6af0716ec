/*
 * Defines the backup table's name and columns, which DSBackupHelper uses to create and fill the
 * table and DSBackupAdapter uses to read it. It also holds a table of document provider
 * authorities with display names. Each knownProviders entry has an authority at index 0 and a
 * label at index 1. Callers scan the entries in order and stop at the first authority equal to the
 * lower-cased URI authority.
 */
package com.daldalix.daldalix.backup

import android.provider.BaseColumns

object DSBackupContract {

  object BackupEntry : BaseColumns {
    const val TABLE_NAME: String = "backup"
    /**
     * Matches BaseColumns._ID. onCreate makes it the INTEGER PRIMARY KEY, so SQLite assigns it on
     * insert.
     */
    const val COLUMN_NAME_ENTRY_ID: String = "_id"
    const val COLUMN_NAME_ENTRY_FILENAME: String = "saveName"
    /**
     * Holds the deflate-compressed script text written by saveScript. The adapter's queries never
     * select it.
     */
    const val COLUMN_NAME_SCRIPT_CONTENT: String = "content"
    const val COLUMN_NAME_ENTRY_URI: String = "uri"
    const val COLUMN_NAME_TIMESTAMP: String = "timestamp"
    const val COLUMN_NAME_SAVE_REASON: String = "saveReason"
    const val COLUMN_NAME_BYTE_COUNT: String = "byteCount"
    const val COLUMN_NAME_LINE_COUNT: String = "lineCount"
  }

  val knownProviders: Array<Array<String>> = arrayOf(
    arrayOf("com.android.externalstorage.documents", "External Storage"),
    arrayOf("com.daldalix.daldalix.screenplayprovider", "Local Storage"),
    arrayOf("com.android.providers.downloads.documents", "Downloads Directory"),
    arrayOf("com.google.android.apps.docs.storage", "Google Drive"),
    arrayOf("com.box.android.documents", "Box"),
    arrayOf("org.nextcloud.documents", "NextCloud"),
    arrayOf("org.owncloud.documents", "OwnCloud"),
    arrayOf("com.example.android.vault.provider", "Vault"),
    arrayOf("com.example.localstorage.documents", "Local Storage"),
    arrayOf("com.dropbox.product.android.dbapp.document_provider.DropboxDocumentProvider",
            "Dropbox Document"),
    arrayOf("com.dropbox.android.provider.FileSystemProvider", "Dropbox Filesystem"),
    arrayOf("org.chromium.arc.file_system.fileprovider", "Chrome File System"),
    arrayOf("org.chromium.arc.chromecontentprovider", "Chrome Content Provider")
  )
}
