package unnamed

import android.content.DialogInterface
import android.net.Uri
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.ScriptEditFragment.Companion.ReasonsForChooseNewScreenplayNameDialog
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The "Overwrite" button of the prompt shown when the chosen file already exists.
 * reason selects what to save, and uri is the target passed to the save methods. uriRef.element is
 * used only to read the current file name.
 */
class OverwriteClickListener(private val reason: ReasonsForChooseNewScreenplayNameDialog, val fragment: ScriptEditFragment, private val uri: Uri?, private val uriRef: Ref.ObjectRef<Uri>): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (reason == ReasonsForChooseNewScreenplayNameDialog.HIT_NEW_SCREENPLAY_BUTTON) {
            // No later check matches this reason, so nothing else is saved.
            fragment.setScriptUri(uri)
        }
        // A Markdown file name, optionally followed by copy numbers such as " (2)"
        if ((reason == ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD && fragment.script!!.getFileName(uriRef.element).lowercase(Locale.getDefault()).matches(Regex(".*\\.md( \\(\\d+\\))*$")))
            || reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_MARKDOWN) {
            // For CURRENT_FILE_URI_BAD, the lowercased name decides the format: "Draft.MD" or
            // "draft.md (2)" goes to Markdown, and any other name goes to Fountain below.
            fragment.applyScriptUri(uri, reason)
        } else if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FOUNTAIN || reason == ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD) {
            fragment.loadScriptFromUri(uri, reason)
        }
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_FDX) {
            fragment.saveAsFdx(uri)
        }
        if (reason == ReasonsForChooseNewScreenplayNameDialog.SAVE_AS_HTML) {
            fragment.saveAsHtml(uri)
        }
    }
}
