package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.preference.Preference
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.daldalix.daldalix.DaldaLix
import com.daldalix.daldalix.DaldaLixApplication
import com.daldalix.daldalix.GDPRManager
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptEditFragment
import com.daldalix.daldalix.ScriptToSpeech
import com.daldalix.daldalix.ScriptViewFragment
import com.daldalix.daldalix.SettingsFragment
import com.daldalix.daldalix.compare.ScriptCompareActivity
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.ump.ConsentInformation

// One implementation for several callback interfaces; kind selects the behaviour where it is shared
class DelegatingCallback(val kind: Int, val target: Any)
    : AccessibilityViewCommand, ConsentInformation.OnConsentInfoUpdateSuccessListener,
        ActivityResultCallback<ActivityResult>,
        Preference.OnPreferenceChangeListener,
        SynchronizationGuard.CriticalSection, SupportSQLiteOpenHelper.Factory {
    // Expands or collapses the bottom sheet from its drag handle
    override fun a(view: View): Boolean {
        val handle = target as BottomSheetDragHandleView

        // When handle.j is false, the state is left unchanged and false reports the command as not
        // performed.
        if (!handle.j) {
            return false
        }

        val behavior = handle.bottomSheetBehavior
        val fitToContents = behavior.f
        // Collapsed goes to expanded, and expanded goes to collapsed, when behavior.f is true;
        // otherwise both go to half-expanded. Any other state goes to expanded or collapsed
        // depending on handle.k.
        behavior.c(
                when (behavior.P) {
                    BottomSheetBehavior.STATE_COLLAPSED ->
                        if (fitToContents) {
                            BottomSheetBehavior.STATE_EXPANDED
                        } else {
                            BottomSheetBehavior.STATE_HALF_EXPANDED
                        }
                    BottomSheetBehavior.STATE_EXPANDED ->
                        if (fitToContents) {
                            BottomSheetBehavior.STATE_COLLAPSED
                        } else {
                            BottomSheetBehavior.STATE_HALF_EXPANDED
                        }
                    else ->
                        if (handle.k) {
                            BottomSheetBehavior.STATE_EXPANDED
                        } else {
                            BottomSheetBehavior.STATE_COLLAPSED
                        }
                })
        return true
    }
    override fun onActivityResult(result: ActivityResult) {
        // kind 2 expects ScriptCompareActivity, 3 ScriptEditFragment, 4 ScriptToSpeech, and any
        // other value ScriptViewFragment.
        when (kind) {
            2 -> {
                // Handle the selected file
                val act = (target as ScriptCompareActivity)
                val resultData = result.data

                // finish() does not leave this method, so the branches below still test resultData
                // for null.
                if (resultData == null) {
                    // File picker cancelled or returned null
                    act.finish()
                }

                if ((act.application as DaldaLixApplication).hasMediaDocumentsProvider()
                        && result.resultCode == Activity.RESULT_OK
                        && resultData != null
                        && resultData.data != null) {
                    // A persistable grant is taken only for URIs from other providers, using just
                    // the read and write bits of the returned flags.
                    if (resultData.data!!.authority != "com.daldalix.daldalix.screenplayprovider") {
                        val takeFlags = resultData.flags and
                                (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        act.contentResolver.takePersistableUriPermission(resultData.data!!, takeFlags)
                    }

                    act.selectedUri = if (resultData.data == null) Uri.EMPTY else resultData.data

                    if (act.selectedUri !== Uri.EMPTY) {
                        act.checkFileSizeAndLoad(act.selectedUri!!)
                    } else {
                        act.finish()
                    }
                } else {
                    // This path returns without finishing the activity.
                    if (result.resultCode != Activity.RESULT_OK || resultData == null) {
                        // Cancelled or failed
                        return
                    }
                    act.selectedUri = if (resultData.data == null) Uri.EMPTY else resultData.data
                    // Map a URI of the app's own provider to a path on external storage
                    if (act.selectedUri!!.authority == "com.daldalix.daldalix.screenplayprovider") {
                        // Keeps the path from its sixteenth character on, so a 20-character path
                        // keeps its last 5. A path shorter than 15 characters throws
                        // StringIndexOutOfBoundsException.
                        val fileName = act.selectedUri!!.path!!.substring(15)
                        val fullPath = Environment.getExternalStorageDirectory().toString() +
                                "/" + fileName
                        act.selectedUri = Uri.parse(fullPath)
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
                    (outFrag.requireActivity() as DaldaLix).scriptViewFragment!!.run {
                        // The dialog is cancelled and the view emptied only when M() is true and a
                        // load-error dialog exists.
                        if (M() && loadErrorDialog != null) {
                            loadErrorDialog!!.cancel()
                            loadHtml("")
                        }
                    }
                    outFrag.isDirty = false

                    // On RESULT_OK both the Intent and its URI must be non-null, or this throws
                    // NullPointerException.
                    val resultData = result.data!!
                    val takeFlags = resultData.flags and
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    outFrag.requireActivity().contentResolver.run {
                        takePersistableUriPermission(resultData.data!!, takeFlags)
                        // saveScript gets the URI only after the persistable grant has been taken.
                        outFrag.saveScript(resultData.data, outFrag.script)
                    }
                }
            }
            4 -> {
                val speech = target as ScriptToSpeech
                if (result.resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    // speech is both the context and the init listener, and the engine is fixed by
                    // package name.
                    speech.textToSpeech = TextToSpeech(speech, speech, "com.google.android.tts")
                } else {
                    // Voice data missing: ask the engine to install it
                    val intent = Intent()
                    intent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                    speech.startActivity(intent)
                }
            }
            else -> {
                val outFrag = (target as ScriptViewFragment)
                val data = result.data
                // With the provider and RESULT_OK, the returned URI is used as is. A null URI
                // falls through to the code below, which turns it into Uri.EMPTY.
                if ((outFrag.requireActivity().application as DaldaLixApplication)
                                .hasMediaDocumentsProvider()
                        && result.resultCode == Activity.RESULT_OK) {
                    if (data!!.data != null) {
                        if (data.data!!.authority != "com.daldalix.daldalix.screenplayprovider") {
                            val takeFlags = data.flags and
                                    (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            outFrag.requireActivity().contentResolver.takePersistableUriPermission(data.data!!, takeFlags)
                        }

                        val uri = data.data ?: Uri.EMPTY
                        outFrag.uri = uri

                        // A script is already loaded: hand the new one to the on-deck listener
                        outFrag.script!!.run {
                            // When a script is already loaded, outFrag.uri is set but nothing is
                            // loaded; return skips checkSizeThenLoad.
                            if (isLoaded) {
                                ScriptViewFragment.monLoadOnDeckListener.onLoadOnDeck()
                                return
                            }
                        }
                        outFrag.checkSizeThenLoad(uri)
                        return
                    }
                }
                // Cancelled or empty results change nothing on the fragment.
                if (result.resultCode != Activity.RESULT_OK || data == null) {
                    return
                }
                var uri = data.data ?: Uri.EMPTY

                // Map a URI of the app's own provider to a path on external storage
                if (uri.authority == "com.daldalix.daldalix.screenplayprovider") {
                    val fileName = uri.path!!.substring(15)
                    val fullPath = Environment.getExternalStorageDirectory().toString() +
                            "/" + fileName
                    uri = Uri.parse(fullPath)
                }
                outFrag.uri = uri

                // A script is already loaded: hand the new one to the on-deck listener
                outFrag.script!!.run {
                    if (isLoaded) {
                        ScriptViewFragment.monLoadOnDeckListener.onLoadOnDeck()
                        return
                    }
                }
                outFrag.checkSizeThenLoad(uri)
            }
        }
    }
    // Shows the typewriter sound setting as summary, or the default summary for 0
    override fun c(preference: Preference, newValue: java.io.Serializable) {
        with (target as SettingsFragment) {
            // The cast requires an Int. 0 shows the string resource, and any other value shows its
            // number, for example "3".
            preference.E(
                    if ((newValue as Int) == 0) {
                        F(R.string.pref_typewriterSound_summary)
                    }
                    else {
                        newValue.toString()
                    })
        }
    }
    override fun onConsentInfoUpdateSuccess() {
        with (target as GDPRManager) {
            consentInformation.run {
                // The form is loaded when c.c holds a value or consent is REQUIRED.
                if (c.c.get() != null || consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    loadConsentForm(false)
                }
                // Ads are initialized only for OBTAINED, NOT_REQUIRED or UNKNOWN. Any other
                // status, REQUIRED included, returns first.
                if (consentStatus != ConsentInformation.ConsentStatus.OBTAINED
                        && consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED
                        && consentStatus != ConsentInformation.ConsentStatus.UNKNOWN) {
                    return
                }
            }
            initializeAds()
        }
    }
    override fun execute(): Any? {
        // kind 7 and 8 return their store's result; 9 and any other value return null.
        return when (kind) {
            7 -> (target as ClientHealthMetricsStore).b()
            8 -> (target as EventStore).k()
            9 -> {
                (target as Uploader).i.d()
                null
            }
            else -> {
                (target as WorkInitializer).run {
                    // Each item from b.P() is passed to c.a together with 1.
                    b.P().forEach { c.a(it, 1) }
                }
                null
            }
        }
    }
    override fun create(configuration: Configuration): SupportSQLiteOpenHelper {
        with(target as Context) {
            // Only the name and callback of the given configuration are kept, and target becomes
            // the context.
            return FrameworkSQLiteOpenHelperFactory().create(
                    Configuration.builder(this).run {
                        name(configuration.name)
                        callback(configuration.callback)
                        // The database goes in the no-backup directory, and a database that cannot
                        // be opened may be deleted and created again.
                        noBackupDirectory(true)
                        allowDataLossOnRecovery(true)
                        build()
                    })
        }
    }
}
