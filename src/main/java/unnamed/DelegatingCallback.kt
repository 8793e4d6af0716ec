/*
 * Routes activity results to one of four screens chosen by kind, and also updates the summary of a
 * settings preference when its value changes. In kind 2 and the default kind, the picked document
 * URI gets persistable read and write permission when the app reports a media documents provider,
 * unless the URI comes from the app's own provider. Without that provider, a URI from the app's
 * own provider is mapped to a file on external storage. In both cases the resulting URI is then
 * loaded, kind 3 saves to a newly chosen URI, and kind 4 reacts to a text-to-speech voice data
 * check.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.speech.tts.TextToSpeech
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.preference.Preference
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.DaldaLixApplication
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.ScriptToSpeech
import com.daldalix.daldalix.ScriptViewFragment
import com.daldalix.daldalix.SettingsFragment
import com.daldalix.daldalix.compare.ScriptCompareActivity
import java.io.File

// One implementation for several callback interfaces; kind selects the behaviour where it is shared
class DelegatingCallback(val kind: Int, val target: Any)
    : ActivityResultCallback<ActivityResult>,
        Preference.OnPreferenceChangeListener {
    /**
     * The kind picks the receiver: 2 is the compare activity, 3 the edit fragment, 4 the speech
     * activity, and any other value the view fragment. The target must have that type, or the cast
     * throws ClassCastException.
     */
    override fun onActivityResult(result: ActivityResult) {
        when (kind) {
            2 -> {
                // Handle the selected file
                val act = (target as ScriptCompareActivity)
                val resultData = result.data

                // A null result finishes the activity but does not return here; the condition
                // below then fails, and the second branch returns on the same null check.
                if (resultData == null) {
                    // File picker cancelled or returned null
                    act.finish()
                }

                if ((act.application as DaldaLixApplication).hasMediaDocumentsProvider()
                        && result.resultCode == Activity.RESULT_OK
                        && resultData != null
                        && resultData.data != null) {
                    if (resultData.data!!.authority != "com.daldalix.daldalix.screenplayprovider") {
                        // Only the read and write grant bits that the picker set on the result
                        // intent are kept, since these are the modes takePersistableUriPermission
                        // accepts.
                        val takeFlags = resultData.flags and
                                (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        act.contentResolver.takePersistableUriPermission(resultData.data!!, takeFlags)
                    }

                    // resultData.data was checked as non-null above, so this path stores the
                    // picked URI and goes on to the load.
                    act.selectedUri = if (resultData.data == null) Uri.EMPTY else resultData.data

                    // The identity check works because the empty case assigns the shared Uri.EMPTY
                    // instance itself.
                    if (act.selectedUri !== Uri.EMPTY) {
                        act.checkFileSizeAndLoad(act.selectedUri!!)
                    } else {
                        act.finish()
                    }
                } else {
                    if (result.resultCode != Activity.RESULT_OK || resultData == null) {
                        // Cancelled or failed
                        return
                    }
                    act.selectedUri = if (resultData.data == null) Uri.EMPTY else resultData.data
                    // Map a URI of the app's own provider to a path on external storage
                    if (act.selectedUri!!.authority == "com.daldalix.daldalix.screenplayprovider") {
                        // The first 15 characters of the provider path are dropped, and the rest
                        // is joined to the external storage root. A path with no value or shorter
                        // than 15 characters makes this line throw.
                        val fileName = act.selectedUri!!.path!!.substring(15)
                        val fullPath = Environment.getExternalStorageDirectory().toString() +
                                "/" + fileName
                        act.selectedUri = Uri.fromFile(File(fullPath))
                    }
                    if (act.selectedUri !== Uri.EMPTY) {
                        act.checkFileSizeAndLoad(act.selectedUri!!)
                    } else {
                        act.finish()
                    }
                }
            }
            3 -> {
                val outFrag = (target as ScriptEditFragment)

                // Handle the selected file
                if (result.resultCode == Activity.RESULT_OK) {
                    // Close a loaded error dialog
                    (outFrag.requireActivity() as DaldaLix).scriptViewFragment!!.closeLoadErrorDialog()
                    // Only RESULT_OK gets here. The dirty flag is cleared before the save starts,
                    // and saveToUri receives pendingDialogReason, which must be non-null.
                    outFrag.isDirty = false

                    // An OK result must carry an intent with a data URI, or the non-null
                    // assertions throw NullPointerException.
                    val resultData = result.data!!
                    val takeFlags = resultData.flags and
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    outFrag.requireActivity().contentResolver.run {
                        takePersistableUriPermission(resultData.data!!, takeFlags)
                        outFrag.saveToUri(resultData.data, outFrag.pendingDialogReason!!)
                    }
                }
            }
            4 -> {
                val speech = target as ScriptToSpeech
                // Passing the check creates a TextToSpeech bound to the named engine package, with
                // the activity serving as both context and init listener.
                if (result.resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    speech.scriptSpeech = TextToSpeech(speech, speech, "com.google.android.tts")
                } else {
                    // Voice data missing: ask the engine to install it
                    val intent = Intent()
                    // The intent names no package, so the system resolves which installed engine
                    // handles the install action.
                    intent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                    speech.startActivity(intent)
                }
            }
            else -> {
                // Default kind: the same picker handling as kind 2 but for the view fragment, with
                // a check for a modified script before loading.
                val outFrag = (target as ScriptViewFragment)
                val data = result.data
                if ((outFrag.requireActivity().application as DaldaLixApplication)
                                .hasMediaDocumentsProvider()
                        && result.resultCode == Activity.RESULT_OK) {
                    // On this path the result intent is assumed non-null; an intent without a URI
                    // falls through to the generic handling below.
                    if (data!!.data != null) {
                        if (data.data!!.authority != "com.daldalix.daldalix.screenplayprovider") {
                            val takeFlags = data.flags and
                                    (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            outFrag.requireActivity().contentResolver.takePersistableUriPermission(data.data!!, takeFlags)
                        }

                        // data.data is non-null here, so the Uri.EMPTY fallback is not taken on
                        // this path.
                        val uri = data.data ?: Uri.EMPTY
                        outFrag.uri = uri

                        // A script is already loaded: hand the new one to the on-deck listener
                        outFrag.script!!.run {
                            // If the current script is modified, loading stops after the new uri
                            // is stored, and the shared on-deck listener is notified instead. The
                            // script must be non-null, or the non-null assertion throws.
                            if (isModified) {
                                ScriptViewFragment.monLoadOnDeckListener.onLoadOnDeck()
                                // Because run is inline, this return leaves onActivityResult
                                // itself and skips checkSizeThenLoad below.
                                return
                            }
                        }
                        outFrag.checkSizeThenLoad(uri)
                        return
                    }
                }
                // Reached without a media documents provider, on a non-OK result, or with an OK
                // intent that has no URI.
                if (result.resultCode != Activity.RESULT_OK || data == null) {
                    return
                }
                // A missing URI becomes Uri.EMPTY, which has no authority, so it skips the mapping
                // and is stored and loaded as is.
                var uri = data.data ?: Uri.EMPTY

                // Map a URI of the app's own provider to a path on external storage
                if (uri.authority == "com.daldalix.daldalix.screenplayprovider") {
                    val fileName = uri.path!!.substring(15)
                    val fullPath = Environment.getExternalStorageDirectory().toString() +
                            "/" + fileName
                    uri = Uri.fromFile(File(fullPath))
                }
                outFrag.uri = uri

                // A script is already loaded: hand the new one to the on-deck listener
                outFrag.script!!.run {
                    if (isModified) {
                        ScriptViewFragment.monLoadOnDeckListener.onLoadOnDeck()
                        return
                    }
                }
                outFrag.checkSizeThenLoad(uri)
            }
        }
    }
    // Shows the typewriter sound setting as summary, or the default summary for 0
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // newValue must be an Int, or the cast throws ClassCastException. For example, 0 shows the
        // stock summary string and 3 shows "3".
        with (target as SettingsFragment) {
            preference.setSummary(
                    if ((newValue as Int) == 0) {
                        getString(R.string.pref_typewriterSound_summary)
                    }
                    else {
                        newValue.toString()
                    })
        }
        // true lets the new value be stored.
        return true
    }
}
