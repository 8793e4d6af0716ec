/*
 * Handles two unrelated clicks chosen by mode. Mode 0 restores one backup row from a
 * DSBackupActivity into a cache file and opens it in DaldaLix. Mode 1 starts an animation on a
 * ScriptToSpeech stop button. The third constructor value is untyped because its meaning depends
 * on mode: it is the row id string for 0 and the Animation for 1. Any other mode does nothing.
 */
package unnamed

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.animation.Animation
import android.widget.Toast
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptToSpeech
import com.daldalix.daldalix.backup.DSBackupActivity
import com.daldalix.daldalix.backup.DSBackupHelper
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.text.Regex

class RestoreOrStopClickListener(
    private val instance:Any,
    private val mode: Int,
    private val anim:Any?
):View.OnClickListener{
    override fun onClick(v: View?) {
        when(mode){
            0 -> {
                val activity = this.instance as DSBackupActivity
                // The row is selected by _ID, with the id string as the LIKE argument; only
                // saveName and content are read.
                val cursor: Cursor = activity.db.query(
                    "backup",
                    arrayOf<String>(
                        "saveName",
                        "content"
                    ),
                    "_ID LIKE ?",
                    arrayOf(this.anim as String), null, null, null
                )
                cursor.moveToFirst()
                val oldName =
                    cursor.getString(cursor.getColumnIndexOrThrow("saveName"))
                // The suffix is empty when the lowercased old name ends in .fountain or matches
                // .md followed by any number of " (n)" groups, and is .fountain otherwise; for
                // example "Notes.MD (2)" gets no suffix while "draft" gets ".fountain".
                var newName = StringAndMathHelpers.concatThree(
                    "Rescue ",
                    oldName,
                    if (cursor.getString(cursor.getColumnIndexOrThrow("saveName"))
                            .lowercase(Locale.getDefault())
                            .endsWith(".fountain") || Regex(".*\\.md( \\(\\d+\\))*$").matches(
                            cursor.getString(cursor.getColumnIndexOrThrow("saveName"))
                                .lowercase(Locale.getDefault())
                        )
                    ) "" else ".fountain"
                )
                // The stored content is decompressed before being written under newName in the
                // cache. On IOException the user sees the error text plus the name, the cursor is
                // closed and the activity stays open.
                try {
                    activity.writeCacheFile(newName, DSBackupHelper.decompress(cursor.getBlob(cursor.getColumnIndexOrThrow("content"))))
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(
                        this.instance,
                        this.instance.getString(R.string.DontKnowWhatToDoErrorMessage)
                            .toString() + newName, Toast.LENGTH_LONG
                    ).show()
                    cursor.close()
                    return
                }
                val intent = Intent(activity, DaldaLix::class.java)
                intent.action = Intent.ACTION_VIEW
                // The MIME type follows the same name rules: a .fountain ending or a name matching
                // neither rule gives text/fountain, and the .md pattern gives text/markdown.
                intent.setDataAndType(
                    Uri.parse("file://" + activity.cacheDir + File.separator + newName),
                    if (newName.lowercase(Locale.getDefault())
                            .endsWith(".fountain")
                    ) "text/fountain" else if (Regex(".*\\.md( \\(\\d+\\))*$").matches(newName.lowercase(
                            Locale.getDefault()
                        ))
                    ) "text/markdown" else "text/fountain"
                )
                // CLEAR_TOP removes activities above an existing DaldaLix instance instead of
                // stacking another one.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                try {
                    // A scene transition bundle is passed only on S_V2 and newer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                        activity.startActivity(
                            intent,
                            ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                        )
                    } else {
                        activity.startActivity(intent)
                    }
                } catch (ex: ActivityNotFoundException) {
                    // If nothing can handle the intent, a toast is shown, but the code still goes
                    // on to close the cursor and finish the activity.
                    Toast.makeText(
                        this.instance,
                        this.instance.getString(R.string.DontKnowWhatToDoErrorMessage)
                            .toString() + newName, Toast.LENGTH_LONG
                    ).show()
                }
                cursor.close()
                activity.finish()
                return
            }
            // In this mode anim must be an Animation, or the cast throws.
            1->{
                ((this.instance as ScriptToSpeech).speechBinding.stopplay).startAnimation((this.anim as Animation))
                return
            }
        }
    }
}
