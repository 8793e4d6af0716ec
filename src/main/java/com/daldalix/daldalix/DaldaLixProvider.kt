/*
 * Exposes the device's external storage directory to the system document picker as one root, and
 * steers listings and recents toward screenplay and markup files. A document ID is the root tag, a
 * colon and a path relative to rootDir. documentIdForFile builds these IDs, and
 * getFileForDocumentId turns them back into files, rejecting any path that resolves outside
 * rootDir through isInsideRoot. Every query fills a MatrixCursor through includeFile, which takes
 * the MIME type from getMimeTypeForFile and the flags from write access. onCreate must set rootDir
 * before any other call, since the ID helpers dereference it.
 */
package com.daldalix.daldalix

import android.annotation.SuppressLint
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale
import java.util.PriorityQueue

import unnamed.DocumentCloseListener

@SuppressLint("NewApi")
class DaldaLixProvider : DocumentsProvider() {
    companion object {
        /**
         * Columns returned by queryRoots when the caller passes no projection.
         */
        private val DEFAULT_ROOT_PROJECTION =
            arrayOf(
                Root.COLUMN_ROOT_ID,
                Root.COLUMN_MIME_TYPES,
                Root.COLUMN_FLAGS,
                Root.COLUMN_ICON,
                Root.COLUMN_TITLE,
                Root.COLUMN_SUMMARY,
                Root.COLUMN_DOCUMENT_ID,
                Root.COLUMN_AVAILABLE_BYTES
            )

        /**
         * Columns used by the document queries when the caller passes no projection.
         */
        private val DEFAULT_DOCUMENT_PROJECTION =
            arrayOf(
                Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_MIME_TYPE,
                Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_LAST_MODIFIED,
                Document.COLUMN_FLAGS,
                Document.COLUMN_SIZE,
                Document.COLUMN_ICON
            )

        /** Use a single top level directory for all sub-directories on the device. */
        const val ROOT = "root"

        /**
         * Folders get the directory MIME type. For files, the text after the last dot is checked
         * against the app's own extensions before MimeTypeMap is asked, so "Act.One.FOUNTAIN"
         * gives the extension "FOUNTAIN" and, compared case-insensitively, "text/fountain". The
         * argument must not be null.
         */
        fun getMimeTypeForFile(file: File?): String {
            if (file!!.isDirectory) {
                return Document.MIME_TYPE_DIR
            }

            // Otherwise look up MIME type based on file extension...
            val name = file.name
            val lastDot = name.lastIndexOf('.')
            // A name without a dot, such as "README", skips to application/unknown; a leading dot
            // still counts, so ".md" maps to text/markdown.
            if (lastDot >= 0) {
                val extension = name.substring(lastDot + 1)
                if (extension.equals("fountain", ignoreCase = true)) {
                    return "text/fountain"
                } else if (extension.equals("md", ignoreCase = true)) {
                    return "text/markdown"
                } else if (extension.equals("trelby", ignoreCase = true)) {
                    return "application/trelby"
                } else if (extension.equals("fdx", ignoreCase = true) || extension.equals("spmd", ignoreCase = true)) {
                    return "application/xml"
                } else if (extension.equals("html", ignoreCase = true)) {
                    return "text/html"
                } else {
                    // Extensions outside the list fall back to the platform table; one it doesn't
                    // know returns null there and ends at application/unknown.
                    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    if (mime != null) {
                        return mime
                    }
                }
            }

            // Otherwise, unknown type
            return "application/unknown"
        }
    }

    /**
     * Top of the exposed tree; set in onCreate and read by every ID conversion and containment
     * check.
     */
    var rootDir: File? = null

    override fun onCreate() : Boolean {
        rootDir = Environment.getExternalStorageDirectory()
        return true
    }

    override fun queryRoots(projection: Array<String>?): Cursor {
        // Create a cursor with either the requested fields, or the default projection.
        val result = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        // The provider advertises exactly one root row.
        val row = result.newRow()

        row.add(Root.COLUMN_ROOT_ID, ROOT)
        row.add(Root.COLUMN_SUMMARY, "Internal Storage")
        // The recents and search flags make the picker call queryRecentDocuments and
        // querySearchDocuments for this root.
        row.add(
            Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_RECENTS or Root.FLAG_SUPPORTS_SEARCH
        )
        row.add(Root.COLUMN_TITLE, "Screenplays")
        // The ID is derived from rootDir itself, so its relative part is empty and the result is
        // "root:".
        row.add(Root.COLUMN_DOCUMENT_ID, documentIdForFile(rootDir))
        val mimeTypes = HashSet<String>()
        mimeTypes.add("text/*")
        val builder = StringBuilder()
        for (mimeType in mimeTypes) {
            builder.append(mimeType).append("\n")
        }
        row.add(Root.COLUMN_MIME_TYPES, builder.toString())
        // RowBuilder.add by column name skips columns that the caller's projection left out, so
        // these adds do not fail for narrow projections.
        row.add(Root.COLUMN_AVAILABLE_BYTES, rootDir!!.freeSpace)
        row.add(Root.COLUMN_ICON, R.mipmap.ic_launcher)
        return result
    }

    override fun queryRecentDocuments(rootId: String, projection: Array<String>?): Cursor {
        // Create a cursor with the requested projection, or the default projection.
        val result = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)

        // rootId is "root", which getFileForDocumentId maps straight to rootDir.
        val parent = getFileForDocumentId(rootId)
        // The reversed comparison puts the largest lastModified at the head of the queue.
        val newestFirst = Comparator<File> { file, other -> other.lastModified().compareTo(file.lastModified()) }

        // Create a priority queue, most recently modified files first
        val pending = PriorityQueue(5, newestFirst)

        // Breadth-first walk of every directory below the root; a directory whose listFiles
        // returns null adds nothing.
        val queue = LinkedList<File?>()
        queue.add(parent)
        while (!queue.isEmpty()) {
            val file = queue.removeFirst()!!
            if (file.isDirectory) {
                file.listFiles()?.let { Collections.addAll(queue, *it) }
            } else if (file.path.lowercase(Locale.getDefault()).run {
                    contains("fountain") || contains("fdx")
                            || contains("trelby")|| contains("spmd")
                            || ".*\\.md( \\(\\d+\\))*$".toRegex().matches(this)
                            || contains("html")
                }) {
                pending.add(file)
            }
        }

        // At most 16 results; with 3 matches the limit drops to 3, so remove() never runs on an
        // empty queue.
        var limit = 16
        if (limit > pending.size) {
            limit = pending.size
        }
        for (i in 0 until limit) {
            // Each remove() takes the newest remaining file, so rows come out newest first.
            includeFile(result, null, pending.remove())
        }

        // Return found files.
        return result
    }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        // Create a cursor with the requested projection, or the default projection.
        val result = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        // Passing only the ID makes includeFile resolve the file, which throws
        // FileNotFoundException for unknown or out-of-root IDs.
        includeFile(result, documentId, null)
        return result
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<String>?,
        sortOrder: String?
    ): Cursor {
        // Create a cursor with the requested projection, or the default projection.
        val result = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        val parent = getFileForDocumentId(parentDocumentId)
        if (parent != null) {
            // A parent that can't be listed has no children.
            for (file in parent.listFiles().orEmpty()) {
                // Adds the file's display name, MIME type, size, and so on.
                if (file.path.lowercase(Locale.getDefault()).run {
                        // Most types here must match the file ending, but "fountain" is tested as
                        // a substring of the full path, so every child of a folder whose path
                        // contains that word is listed. Folders appear only if visible and
                        // non-empty.
                        contains("fountain") || endsWith("fdx")
                                || endsWith("trelby")
                                || ".*\\.md( \\(\\d+\\))*$".toRegex().matches(this)
                                || endsWith("spmd")
                                || endsWith("html")
                                || (file.isDirectory && !file.isHidden && file.listFiles() != null
                                    && file.listFiles()!!.isNotEmpty())
                    }) {
                    includeFile(result, null, file)
                }
            }
        }
        return result
    }

    override fun querySearchDocuments(
        rootId: String,
        query: String,
        projection: Array<String>?
    ): Cursor {
        // Create a cursor with the requested projection, or the default projection.
        val result = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        val parent = getFileForDocumentId(rootId)

        // Walks all directories below the root looking for files whose name
        // contains the search query.
        val pending = LinkedList<File?>()
        pending.add(parent)

        // The walk stops once 20 rows are collected or the tree is exhausted; only files are
        // compared, so folder names never match.
        while (pending.isNotEmpty() && result.count < 20) {
            val file: File = pending.removeFirst()!!
            if (file.isDirectory) {
                file.listFiles()?.let { Collections.addAll(pending, *it) }
            } else {
                // The name and the query are compared in lower case.
                if (file.name.lowercase(Locale.getDefault())
                        .contains(query.lowercase(Locale.getDefault()))) {
                    includeFile(result, null, file)
                }
            }
        }
        return result
    }

    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?
    ): ParcelFileDescriptor {
        val file = getFileForDocumentId(documentId)
        // parseMode turns the picker's mode string, such as "r" or "rw", into ParcelFileDescriptor
        // flags.
        val accessMode = ParcelFileDescriptor.parseMode(mode)
        // Any mode containing 'w' is opened with a close listener, which the Handler runs on the
        // main thread once the client closes the descriptor.
        return if (mode.indexOf('w') != -1) {
            try {
                ParcelFileDescriptor.open(
                    file, accessMode,
                    Handler(context!!.mainLooper), DocumentCloseListener()
                )
            } catch (e: IOException) {
                // Failures, including a null context, are rethrown as FileNotFoundException, the
                // exception openDocument declares to callers.
                throw FileNotFoundException("Failed to open document with id $documentId and mode $mode")
            } catch (e: NullPointerException) {
                throw FileNotFoundException("Failed to open document with id $documentId and mode $mode")
            } catch (e: IllegalStateException) {
                throw FileNotFoundException("Failed to open document with id $documentId and mode $mode")
            }
        } else {
            // Open file with requested access mode.
            ParcelFileDescriptor.open(file, accessMode)
        }
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val parent = getFileForDocumentId(parentDocumentId)
        // A name that exists gets the first free variant, such as "Draft (1).fountain".
        val dot = displayName.lastIndexOf('.')
        var file = File(parent, displayName)
        var copy = 1
        // The plain name is tried first, and each clash retries with the next number. With
        // "Draft.fountain" and "Draft (1).fountain" taken, the result is "Draft (2).fountain"; a
        // name without a dot becomes "Notes (1)".
        while (file.exists()) {
            // dot > 0 keeps a name that starts with a dot whole, so ".env" becomes ".env (1)".
            file = File(parent, if (dot > 0) displayName.substring(0, dot) + " (" + copy + ")" + displayName.substring(dot) else "$displayName ($copy)")
            copy++
        }
        // displayName can hold path parts such as "../", so the final file is checked against
        // rootDir after resolving.
        if (!isInsideRoot(rootDir, file)) {
            throw FileNotFoundException("Missing file for $displayName")
        }
        try {
            // mkdir and createNewFile return false instead of throwing when creation fails, so
            // false becomes an IOException and is reported the same way.
            val created = if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
            if (!created) throw IOException()
        } catch (e: IOException) {
            throw FileNotFoundException("Failed to create document $displayName in $parentDocumentId")
        }
        // The returned ID is built from the file actually created, which may carry a copy suffix.
        return documentIdForFile(file)
    }

    override fun deleteDocument(documentId: String) {
        val file = getFileForDocumentId(documentId)
        // The root itself and files that can't be removed stay.
        if (file == rootDir || file?.delete() != true) {
            throw FileNotFoundException("Failed to delete document with id $documentId")
        }
    }

    override fun openDocumentThumbnail(
        documentId: String,
        sizeHint: Point,
        signal: CancellationSignal?
    ): AssetFileDescriptor {
        val file = getFileForDocumentId(documentId)
        // The thumbnail is the document's own bytes, opened read-only; a length of -1 means the
        // descriptor runs to the end of the file.
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        return AssetFileDescriptor(pfd, 0, -1)
    }

    override fun getDocumentType(documentId: String): String {
        val file = getFileForDocumentId(documentId)
        return getMimeTypeForFile(file)
    }

    /**
     * Adds one row from either a document ID or a file. A non-null docId is resolved to its file;
     * otherwise the ID is built from the file, so one of the two must be given.
     */
    private fun includeFile(result: MatrixCursor, docId: String?, file: File?) {
        var documentId = docId
        var file = file
        if (docId == null) {
            documentId = documentIdForFile(file)
        } else {
            file = getFileForDocumentId(docId)
        }
        file!!

        // Writable folders accept new children, writable files can be rewritten and deleted, and
        // read-only entries get no flags.
        var flags = when {
            file.isDirectory -> {
                if (file.canWrite()) {
                    Document.FLAG_DIR_SUPPORTS_CREATE
                } else {
                    0
                }
            }
            file.canWrite() -> {
                Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE
            }
            else -> {
                0
            }
        }
        val displayName = file.name
        val mimeType = getMimeTypeForFile(file)
        // Thumbnail support is chosen by MIME suffix, so text/fountain, text/markdown and
        // application/trelby qualify, while text/html does not.
        if (mimeType.endsWith("fdx") || mimeType.endsWith("trelby")
            || mimeType.endsWith("fountain")
            || mimeType.endsWith("markdown")) {
            flags = flags or Document.FLAG_SUPPORTS_THUMBNAIL
        }
        val row = result.newRow()
        row.add(Document.COLUMN_DOCUMENT_ID, documentId)
        row.add(Document.COLUMN_DISPLAY_NAME, displayName)
        row.add(Document.COLUMN_SIZE, file.length())
        row.add(Document.COLUMN_MIME_TYPE, mimeType)
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
        row.add(Document.COLUMN_FLAGS, flags)
        if (!file.isDirectory) {
            // File specific columns.
            row.add(Document.COLUMN_ICON, R.mipmap.ic_launcher)
        }
    }

    /**
     * Strips rootDir's path and the separator after it from the absolute path. With rootDir
     * "/storage/emulated/0", "/storage/emulated/0/Scripts/a.fountain" gives
     * "root:Scripts/a.fountain", and rootDir itself gives "root:". The file is expected to lie
     * under rootDir.
     */
    private fun documentIdForFile(file: File?): String {
        val path = file!!.absolutePath
        val rootPath = rootDir!!.path

        var start: String = ""
        if (rootPath != path) {
            // A root path that already ends in "/" has no separator left to skip.
            start = if (rootPath.endsWith("/")) {
                path.substring(rootPath.length)
            } else {
                path.substring(rootPath.length + 1)
            }
        }

        return "$ROOT:$start"
    }

    /**
     * Reverses documentIdForFile. Bare "root" returns rootDir; otherwise the text after the first
     * colon, searched from index 1, is resolved against rootDir, so "root:Scripts/a.fountain"
     * becomes rootDir/Scripts/a.fountain.
     */
    private fun getFileForDocumentId(docId: String): File? {
        val parent = this.rootDir
        if (docId == ROOT) {
            return parent
        }
        val splitIndex = docId.indexOf(':', 1)
        if (splitIndex < 0) {
            throw FileNotFoundException("Missing root for $docId")
        }
        val path = docId.substring(splitIndex + 1)
        val target = File(parent, path)
        // IDs whose path escapes rootDir, such as "root:../other", are rejected before existence
        // is checked.
        if (!isInsideRoot(parent, target)) {
            throw FileNotFoundException("Missing file for $docId")
        }
        if (!target.exists()) {
            // Paths that don't exist throw as well.
            throw FileNotFoundException("Missing file for $docId at $target")
        }
        return target
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
     * the root so that, with root "/sdcard/a", the prefix "/sdcard/a/" excludes "/sdcard/ab". A
     * null root or a path that can't be resolved counts as outside.
     */
    private fun isInsideRoot(root: File?, target: File): Boolean {
        val rootPath = try {
            (root ?: return false).canonicalPath
        } catch (e: IOException) {
            return false
        }
        val targetPath = try {
            target.canonicalPath
        } catch (e: IOException) {
            return false
        }
        val prefix = if (rootPath.endsWith(File.separator)) rootPath else rootPath + File.separator
        return targetPath == rootPath || targetPath.startsWith(prefix)
    }
}
