/*
 * Lets the user browse folders, starting at external storage or at the root folder when storage is
 * not mounted, and pick a script file, which is returned as a file URI in the activity result.
 * loadDirectory fills curFiles and the adapter together. Slot 0 of curFiles is always the parent
 * folder, shown as "..", and every later slot matches the adapter row at the same position, which
 * onListItemClick relies on. DaldalixFilter decides which entries appear, and withParent puts the
 * parent first and sorts the rest.
 */
package com.daldalix.daldalix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment
import java.io.File
import java.io.FileFilter
import java.util.Locale

class FileListFragment : ListFragment() {

    /**
     * Kept in step with the adapter rows. It is set by loadDirectory, which onViewCreated calls
     * before any row can be tapped.
     */
    lateinit var curFiles: Array<File>
    var fileAdapter: ArrayAdapter<String>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fileAdapter = ArrayAdapter(requireActivity(), R.layout.filelisttextview)
        listAdapter = fileAdapter

        val defPath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            Environment.getExternalStorageDirectory().path
        } else "/"

        loadDirectory(File(defPath))
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // Row 0 holds the parent folder, so tapping ".." moves up one level. After a load error
        // both rows hold the parent, so either tap moves up.
        if (curFiles[position].isDirectory) {
            loadDirectory(curFiles[position])

        } else {
            requireActivity().setResult(
                Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(File(curFiles[position].path)))
            )
            requireActivity().finish()
        }
    }

    fun loadDirectory(dir: File) {

        try {
            //try to display folders and supported files
            dir.listFiles(DaldalixFilter()).apply {

                // When dir has no parent folder (dir is the root), dir itself takes slot 0, so
                // ".." reloads the same folder.
                this@FileListFragment.curFiles = withParent(
                    dir.parentFile ?: dir,
                    this
                )

                fileAdapter!!.apply {
                    clear()
                    add("..")

                    // Starts at 1 because slot 0 is the parent, already added as "..". Folders get
                    // a leading "/" so they stand apart from files.
                    for (i in 1 until curFiles.size) {
                        add((if (curFiles[i].isDirectory) "/" else "") + curFiles[i].name)
                    }

                    notifyDataSetChanged()
                }
            }

        } catch (se: SecurityException) {

            // The listing is replaced by ".." and a message row. curFiles holds the parent twice,
            // so both rows lead up one level.
            fileAdapter!!.apply {
                clear()
                add("..")
                add(getString(R.string.error_sorry_no_access))

                dir.parentFile!!.apply {
                    curFiles = withParent(this, arrayOf(this))
                }

                notifyDataSetChanged()
            }

        } catch (e: Exception) {

            fileAdapter!!.apply {
                clear()
                add("..")
                add(getString(R.string.error))

                e.printStackTrace()
                dir.parentFile!!.apply {
                    curFiles = withParent(this, arrayOf(this))
                }

                notifyDataSetChanged()
            }
        }

    }

    inner class DaldalixFilter : FileFilter {
        val extensions = arrayOf("fdx", "html", "trelby", "fountain", "spmd", "txt", "md")
        /**
         * A folder is listed unless its name starts with '.'. A file is listed when its lowercased
         * name ends with a known extension, otherwise when the content resolver reports a MIME
         * type starting with "text". For example, Notes.TXT matches by extension.
         */
        override fun accept(file: File): Boolean {
            val name = file.name.lowercase(Locale.getDefault())

            // files can be displayed with specific file descriptors
            // for convenience we list any text file
            // and all folders except those with '.' prefix
            if (file.isDirectory && !name.startsWith("."))
                return true

            for (extension in extensions)
                if (name.endsWith(".$extension"))
                    return true

            requireActivity().contentResolver.getType(Uri.fromFile(file))?.apply {
                if (startsWith("text"))
                    return true
            }

            return false
        }
    }

    companion object {
        /**
         * Returns the parent followed by the sorted children
         */
        private fun withParent(parent: File, children: Array<File>?) =
            arrayListOf<File>().apply {
                add(parent)

                children?.apply {
                    // Children are sorted in place by File.compareTo, which compares paths.
                    // children is null when the listing failed, and then only the parent is
                    // returned.
                    sort()
                    addAll(listOf(*this))
                }
            }.toTypedArray()
    }
}
