package unnamed

import android.content.DialogInterface
import android.net.Uri
import android.os.Environment
import android.widget.EditText
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatEditText
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.ScriptEditFragment.Companion.ReasonsForChooseNewScreenplayNameDialog
import java.io.File

class SaveScreenplayClickListener : DialogInterface.OnClickListener {
    val fragment: ScriptEditFragment
    val nameField: AppCompatEditText
    val reason: ReasonsForChooseNewScreenplayNameDialog

    /**
     * Constructor of the [SaveScreenplayClickListener].
     * The class is used to save a specified input, into the
     * [ScriptEditFragment]'s save
     * dialog.
     * @param fragment
     * The fragment to which this only purpose class
     * belongs.
     * @param nameField
     * A reference to an [AppCompatEditText]
     * widget.
     * @param reason
     * A reference to a
     * [ScriptEditFragment.Companion.ReasonsForChooseNewScreenplayNameDialog]
     * constant. This is used to show the reason for save.
     */
    constructor(
        fragment: ScriptEditFragment,
        nameField: AppCompatEditText,
        reason: ReasonsForChooseNewScreenplayNameDialog
    ) {
        this.fragment = fragment
        this.nameField = nameField
        this.reason = reason
    }

    override fun onClick(
        dialogInterface: DialogInterface,
        which: Int
    ) {
        val dial = dialogInterface as AppCompatDialog
        // The name is read from the dialog's screenplayname view, not from nameField.
        var input = dial.findViewById<EditText>(R.id.screenplayname)
        // If that view or its text is missing, an empty EditText stands in and nameField is
        // cleared. The file name then becomes empty.
        if (input == null || input.text == null) {
            input = EditText(fragment.requireContext())
            nameField.setText("")
        }
        // A file path drops a trailing "/", so an empty name would name the folder itself: a
        // blank name goes back to the name dialog, as saveToUri does for a blank file name.
        if (input.text.isBlank()) {
            fragment.showNewScreenplayDialog(reason)
            return
        }
        // Close a loaded error dialog, as the picker's result does
        (fragment.requireActivity() as DaldaLix).scriptViewFragment!!.closeLoadErrorDialog()
        // The typed name is appended verbatim with no extension added. For example, "draft"
        // becomes the external storage root followed by "/draft". A "/" in the name selects a
        // subdirectory.
        fragment.saveToUri(
            Uri.fromFile(File(Environment.getExternalStorageDirectory().absolutePath + "/" + input.text)),
            reason
        )
    }
}
