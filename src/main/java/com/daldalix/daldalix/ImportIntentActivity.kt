package com.daldalix.daldalix

import android.Manifest
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsProvider
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset

/**
 * Receives an opened or shared file, copies content-scheme data into the cache when needed, and
 * hands a path to DaldaLix.
 */
class ImportIntentActivity : AppCompatActivity() {
    /**
     * Assigned only in importFromUri and read by launchViewer, so it must be set before
     * launchViewer runs, including after the permission round trip.
     */
    private var filePath : String? = null
    private var dataUri : Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.allowEnterTransitionOverlap = true

        dataUri = intent.data
        if (dataUri != null) {
            if (((application as DaldaLixApplication)).hasMediaDocumentsProvider()) {
                // Keeps only the read and write grant bits of the incoming flags; a
                // SecurityException from taking them is logged, and the import continues with the
                // intent's own grant.
                val takeFlags: Int = (intent.flags
                        and (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                try {
                    application.contentResolver.takePersistableUriPermission(dataUri!!, takeFlags)
                } catch (e: SecurityException) {
                    Log.e(TAG, getString(R.string.error_no_permission_available), e)
                }
            }
        }

        // An intent without data has nothing to import.
        if (dataUri == null) {
            finish()
            return
        }
        // Yields null when no provider serves the URI; a SecurityException ends the activity
        // instead.
        val providerClient: ContentProviderClient? = try { contentResolver.acquireContentProviderClient(dataUri!!) }
        catch (e: SecurityException) {
            Log.e(TAG, getString(R.string.error_no_permission_available), e)
            finish()
            return
        }

        var isDocumentsProvider = false
        // localContentProvider is non-null only when the provider runs in this process, so only an
        // in-process DocumentsProvider sets the flag.
        if (providerClient != null && providerClient.localContentProvider != null) {
            isDocumentsProvider = providerClient.localContentProvider is DocumentsProvider
        }

        // When this branch runs, the URI goes to DaldaLix unchanged instead of being copied into
        // the cache.
        if (isDocumentsProvider) {
            // Both conditions must hold; otherwise the client is released below and the data is
            // copied.
            if (((application as DaldaLixApplication)).hasMediaDocumentsProvider()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) providerClient?.release()
                else providerClient?.release()

                val intent = Intent(this.applicationContext, DaldaLix::class.java).apply {
                    action = Intent.ACTION_VIEW
                    data = dataUri
                    // CLEAR_TOP clears any activities above an existing DaldaLix in the task
                    // instead of stacking another copy.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                try {
                    // Scene transitions are used on S_V2 and above, with a plain start on older
                    // versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                        startActivity(
                            intent,
                            ActivityOptions.makeSceneTransitionAnimation(this@ImportIntentActivity).toBundle()
                        )
                    } else startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@ImportIntentActivity,
                        getString(R.string.DontKnowWhatToDoErrorMessage) + filePath,
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Finishes after the handoff whether or not DaldaLix could be started.
                finish()
                return
            }
        }

        // The client is released before the copy so it is not held during the read.
        if (providerClient != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) providerClient.release()
            else providerClient.release()
        }

        // Let's ensure we have requisite permissions
        try {
            // importFromUri either launches the viewer, which finishes the activity, or asks for
            // permission and leaves it open; so this returns without finishing, and only a thrown
            // exception reaches the toast and finish below.
            importFromUri(dataUri!!)
            return
        }
        catch (e: Exception) {
            Toast.makeText(this, getString(R.string.ErrorCantSaveFileToLocalCache) + dataUri, Toast.LENGTH_LONG).show()
            Log.e(TAG, getString(R.string.ErrorCantSaveFileToLocalCache) + dataUri)
        }
        finish()
    }

    @Throws(java.lang.Exception::class)
    private fun importFromUri(uri: Uri) {
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            // First, get an InputStream from the ContentResolver and read it to a String...
            val stream = baseContext.contentResolver.openInputStream(uri) ?: throw Exception() // ...and be wary in case things get so big we run out of memory.
            val sb = StringBuilder()
            try {
                // The lines are re-joined with a single \n each, so "a\r\nb" is stored as
                // "a\nb\n".
                BufferedReader(InputStreamReader(stream, Charset.forName("UTF-8")), 8192).use { br ->  br.forEachLine { sb.append(it).append("\n") } } }
            catch (e: OutOfMemoryError) {
                // An OutOfMemoryError while reading is shown to the user and turned into an
                // ordinary Exception for onCreate.
                Toast.makeText(this, R.string.ErrorOutOfMemory, Toast.LENGTH_LONG).show()
                throw Exception()
            }
            stream.close()

            // Now, get its filename.
            fun Uri.isInternalFile() : Boolean {
                return toString().contains("content:/" + Environment.getExternalStorageDirectory())
            }
            // MediaStore DATA holds a full path, and DISPLAY_NAME holds only a name; both are
            // reduced to a bare name below.
            val intendedColumn = if (uri.isInternalFile()) { MediaStore.MediaColumns.DATA } else { OpenableColumns.DISPLAY_NAME }     // Grab DATA column if internal file, DISPLAY_NAME column otherwise

            var fn: String? = null // Fetch the column type
            val cursor = contentResolver.query(uri, Array(1) { intendedColumn }, null, null, null)
            if (cursor != null) {
                val nameIndex = cursor.getColumnIndex(intendedColumn)
                // Only the first row is read, and getColumnIndex returns -1 when the column is
                // absent.
                if (cursor.moveToFirst() && nameIndex >= 0) {
                    fn = cursor.getString(nameIndex)
                }
                cursor.close()
            }
            // Without a name there is no cache file to write, so the import fails.
            if (fn == null) { throw Exception() }
            // Next, extract the filename from the full uri (without its parent path).
            fn = Uri.parse(fn).lastPathSegment
            // For example, "/storage/emulated/0/notes.txt" becomes "notes.txt".
            if (fn == null) { throw Exception() }
            // Keep only the last name part so the file stays inside the cache directory
            fn = File(fn).name
            // Finally, put the String in the cacheDir
            val path: String
            try {
                // Writes the UTF-8 text to cacheDir/fn, replacing any earlier copy with the same
                // name.
                FileOutputStream(File(baseContext.cacheDir, fn.toByteArray(Charset.forName("UTF-8")).toString(Charset.forName("UTF-8"))).absolutePath).use { writer -> writer.write(sb.toString().toByteArray(Charset.forName("UTF-8"))) }
                // The recorded path uses the URI-encoded name, so "my notes.txt" appears as
                // "my%20notes.txt".
                path = """${baseContext.cacheDir}/${Uri.encode(fn)}"""
            } catch (e: IOException) {
                // Write failures are logged and shown, then rethrown as a plain Exception so
                // onCreate finishes.
                Log.e(TAG, getString(R.string.ErrorWritingToCache) + fn)
                Toast.makeText(this, getString(R.string.ErrorWritingToCache) + fn, Toast.LENGTH_SHORT).show()
                throw Exception()
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, getString(R.string.ErrorWritingToCache) + fn)
                Toast.makeText(this, getString(R.string.ErrorWritingToCache) + fn, Toast.LENGTH_SHORT).show()
                throw Exception()
            }
            filePath = path
        } else {
            filePath = uri.path
        }

        // The local copy lets the null check smart-cast.
        val currentPath = filePath

        // Can we read data from the file onDevice?
        if (currentPath != null && currentPath.contains(Environment.getExternalStorageDirectory().toString()) && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            /* Nope, so request that privilege... */ ActivityCompat.requestPermissions(
                this,
                Array(1) { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                0
            )
            // The activity stays open until onRequestPermissionsResult decides whether to launch
            // or finish.
            return
        }
        launchViewer()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only request code 0, sent from importFromUri, is handled.
        when (requestCode) {
            0 -> {
                // grantResults is empty when the request is interrupted, which counts as a denial.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    /* Yup, so we can continue */ launchViewer()
                } else {
                    /* Nope, so warn the user that this won't work and close this Activity */ Toast.makeText(
                        this@ImportIntentActivity,
                        R.string.ErrorCantOpenFileWithoutPermission,
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    private fun launchViewer() {
        val intent = Intent(this, DaldaLix::class.java).apply {
            action = Intent.ACTION_VIEW
            // The type is always text/plain, matching how the content was read and stored.
            setDataAndType(("file://$filePath").toUri(), "text/plain")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this@ImportIntentActivity).toBundle()) }
            else startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this,
                getString(R.string.DontKnowWhatToDoErrorMessage) + filePath,
                Toast.LENGTH_LONG
            )
                .show()
        }
        // Finishes even when no activity could handle the intent, after the toast.
        finish()
    }

    companion object {
        private const val TAG = "DaldaLix"
    }

}
