/*
 * Robolectric tests for the ways a script reaches the app: the picker activity started by a custom
 * pick action, the import activity that receives VIEW intents, the documents provider over
 * external storage, and the recent-query suggestion provider. Fixture files are written under the
 * external storage directory, which setUp marks as mounted before every test. Provider tests go
 * through the app's ContentResolver with DocumentsContract URIs built from the authority strings
 * held here, so those strings must match the manifest. Tests that start activities run the main
 * looper with idle before they read lists or results.
 */
package com.daldalix.daldalix

import android.Manifest
import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.widget.ListView
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class FilePickerImportTest {
    private val app = RuntimeEnvironment.getApplication() as DaldaLixApplication
    /**
     * Authority of the documents provider. Every DocumentsContract URI below is built from it, and
     * its document ids take the form root: followed by a path relative to external storage.
     */
    private val provider = "com.daldalix.daldalix.screenplayprovider"
    /**
     * A getter, so each use asks Environment again instead of keeping the directory seen when the
     * test instance was built.
     */
    private val storage get() = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /**
     * Creates any missing parent folders first, so nested paths such as drafts/c.md work, and
     * returns the File so a test can compare its URI with a result.
     */
    private fun write(path: String, text: String) = File(storage, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Reads the adapter items through toString in adapter order, so an assertion checks both which
     * entries are listed and their order.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    @Test
    fun pickerListsScriptsOpensAFolderAndReturnsTheFile() {
        write("a.fountain", "INT. A\n")
        write("b.spmd", "<spmd/>")
        write("picture.png", "png")
        val picked = write("drafts/c.md", "# C\n")
        val intent = Intent("com.daldalix.ACTION_PICK").setPackage(app.packageName).putExtra("isSubscribedToNoAds", "false")
        assertEquals(FileListActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(FileListActivity::class.java, intent).setup().get()
        idle()
        val list = (activity.supportFragmentManager.findFragmentById(R.id.filelist) as FileListFragment).listView
        // The png file is left out, .. comes first, and the folder follows the files with a
        // leading slash, so index 3 is the drafts folder.
        assertEquals(listOf("..", "a.fountain", "b.spmd", "/drafts"), names(list))
        shadowOf(list).performItemClick(3)
        idle()
        assertEquals(listOf("..", "c.md"), names(list))
        // Index 1 is c.md, since .. stays at index 0. Choosing a file sets RESULT_OK with its file
        // URI and finishes the picker.
        shadowOf(list).performItemClick(1)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(Uri.fromFile(picked), shadowOf(activity).resultIntent.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun importCopiesTheContentToTheCacheAndStartsDaldaLix() {
        val text = "INT. SHARED - DAY\n\nSent from another app.\n"
        val shared = File(app.filesDir, "shared.fountain").apply { writeText(text) }
        // FileProvider keeps the roots of the first test's data folder in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val uri = FileProvider.getUriForFile(app, "com.daldalix.daldalix.fileprovider", shared)
        val activity = Robolectric.buildActivity(ImportIntentActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DaldaLix::class.java.name, started.component!!.className)
        // The import copies the content into cacheDir under the same file name and hands DaldaLix
        // a path to that copy, whose text must equal the original.
        assertEquals(File(app.cacheDir, "shared.fountain").path, started.data!!.path)
        assertEquals(text, File(started.data!!.path!!).readText())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun providerListsSearchesAndOpensScreenplays() {
        write("one.fountain", "INT. ONE\n")
        write("two.spmd", "<spmd/>")
        write("notes.png", "png")
        val resolver = app.contentResolver
        // Collects the display-name column of every row and sorts it, so the assertions don't
        // depend on the order in which the provider returns rows.
        fun docs(uri: Uri, args: Bundle = Bundle()) = resolver.query(uri, null, args, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)) else null }.toList().sorted()
        }
        resolver.query(DocumentsContract.buildRootsUri(provider), null, Bundle(), null)!!.use { roots ->
            assertTrue(roots.moveToFirst())
            assertEquals("Screenplays", roots.getString(roots.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_TITLE)))
            val rootDocument = roots.getString(roots.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_DOCUMENT_ID))
            // The children of the root's own document id are the two scripts, with the png
            // filtered out.
            assertEquals(listOf("one.fountain", "two.spmd"), docs(DocumentsContract.buildChildDocumentsUri(provider, rootDocument)))
        }
        // The term goes both into the search URI and into the display-name query argument. TWO
        // matching two.spmd shows that the match ignores case.
        assertEquals(listOf("two.spmd"), docs(DocumentsContract.buildSearchDocumentsUri(provider, "root", "TWO"),
            Bundle().apply { putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, "TWO") }))
        // A document that can't be listed has no children
        assertEquals(listOf<String>(), docs(DocumentsContract.buildChildDocumentsUri(provider, "root:one.fountain")))
        assertEquals(listOf("one.fountain", "two.spmd"), docs(DocumentsContract.buildRecentDocumentsUri(provider, "root")))
        val one = DocumentsContract.buildDocumentUri(provider, "root:one.fountain")
        assertEquals("text/fountain", resolver.getType(one))
        assertEquals("INT. ONE\n", resolver.openInputStream(one)!!.use { it.reader().readText() })
    }

    @Test
    fun providerCreatesAFreeNameAndDeletesInsideItsRootOnly() {
        write("draft.fountain", "INT. OLD\n")
        val resolver = app.contentResolver
        val root = DocumentsContract.buildDocumentUri(provider, "root:")
        // Asking for a name that already exists yields draft (1).fountain, created empty on
        // storage, rather than replacing the old draft.
        val created = DocumentsContract.createDocument(resolver, root, "text/fountain", "draft.fountain")!!
        assertEquals("root:draft (1).fountain", DocumentsContract.getDocumentId(created))
        assertEquals("", File(storage, "draft (1).fountain").readText())
        assertTrue(DocumentsContract.deleteDocument(resolver, created))
        assertFalse(File(storage, "draft (1).fountain").exists())
        // This file sits one level above storage and is reached by a ../ id. The test requires the
        // delete to throw and to leave the file in place.
        File(storage.parentFile, "outside.fountain").writeText("keep")
        assertThrows(Exception::class.java) { DocumentsContract.deleteDocument(resolver, DocumentsContract.buildDocumentUri(provider, "root:../outside.fountain")) }
        assertTrue(File(storage.parentFile, "outside.fountain").exists())
    }

    @Test
    fun importOfAFileUnderExternalStorageWaitsForThePermission() {
        val file = write("Scripts/phone.fountain", "INT. PHONE\n")
        val controller = Robolectric.buildActivity(ImportIntentActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup()
        val activity = controller.get()
        // A file URI under external storage makes the activity wait for the storage permission
        // instead of finishing at once.
        assertFalse(activity.isFinishing)
        // The grant is recorded before the result callback runs, so a permission check inside the
        // callback sees the permission as held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DaldaLix::class.java.name, started.component!!.className)
        // Unlike the content URI, this file is opened in place: DaldaLix gets the original path,
        // not a cached copy.
        assertEquals(file.path, started.data!!.path)
    }

    @Test
    fun aSavedRecentQueryComesBackAsASuggestion() {
        val authority = "com.daldalix.daldalix.MySuggestionProvider"
        // DaldaLix handles the search intent: it saves the query and opens the editor's find
        Robolectric.buildActivity(DaldaLix::class.java).setup()
            .newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kitchen"))
        shadowOf(Looper.getMainLooper()).idle()
        val uri = Uri.parse("content://$authority/${SearchManager.SUGGEST_URI_PATH_QUERY}")
        var suggestions = listOf<String>()
        // Polls up to 100 times, 20 ms apart, about two seconds in all, and stops at the first
        // non-empty answer. The argument kit is the start of the saved query kitchen.
        for (i in 0 until 100) {
            suggestions = app.contentResolver.query(uri, null, " ?", arrayOf("kit"), null)!!.use { c ->
                generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)) else null }.toList()
            }
            if (suggestions.isNotEmpty()) break
            Thread.sleep(20)
        }
        assertEquals(listOf("kitchen"), suggestions)
    }
}
