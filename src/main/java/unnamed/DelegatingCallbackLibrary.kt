// Kept out of the build (build/excluded-dev.txt): the library-internal parts split out of DelegatingCallback (drag handle a11y command, UMP consent success, datatransport CriticalSection, WorkManager SQLite factory), moved here verbatim.
package unnamed

import android.content.Context
import android.view.View
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.daldalix.daldalix.GDPRManager
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.ump.ConsentInformation

/**
 * One object serves several callback interfaces: each override casts the constructor's target, and
 * kind picks the branch in execute. The drag-handle command moves a bottom sheet's state, the
 * consent callback may load a form and start ads, execute runs one of four calls, and create opens
 * framework SQLite helpers. A target of the wrong type throws ClassCastException at the cast.
 */
class DelegatingCallbackLibrary(val kind: Int, val target: Any)
    : AccessibilityViewCommand, ConsentInformation.OnConsentInfoUpdateSuccessListener,
        ActivityResultCallback<ActivityResult>,
        Preference.OnPreferenceChangeListener,
        SynchronizationGuard.CriticalSection, SupportSQLiteOpenHelper.Factory {
    // Expands or collapses the bottom sheet from its drag handle
    override fun a(view: View): Boolean {
        val handle = target as BottomSheetDragHandleView

        // When handle.j is false, the command reports that it was not handled and the sheet is
        // left alone.
        if (!handle.j) {
            return false
        }

        val behavior = handle.bottomSheetBehavior
        val fitToContents = behavior.f
        // Collapsed goes to expanded when behavior.f is true, else to half-expanded. Expanded goes
        // to collapsed or half-expanded by the same test. Any other state goes to expanded when
        // handle.k is true, else to collapsed. For example, collapsed with f false gives
        // half-expanded.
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
    override fun onConsentInfoUpdateSuccess() {
        with (target as GDPRManager) {
            consentInformation.run {
                // A form is loaded when c.c.get() holds a value or consent is REQUIRED.
                if (c.c.get() != null || consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    loadConsentForm(false)
                }
                if (consentStatus != ConsentInformation.ConsentStatus.OBTAINED
                        && consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED
                        && consentStatus != ConsentInformation.ConsentStatus.UNKNOWN) {
                    // run is inline, so this return leaves the callback itself; of the UMP
                    // statuses, only REQUIRED skips initializeAds.
                    return
                }
            }
            initializeAds()
        }
    }
    override fun execute(): Any? {
        // Kinds 7 and 8 return their call's result and 9 returns null. Any other kind is taken as
        // a WorkInitializer target.
        return when (kind) {
            7 -> (target as ClientHealthMetricsStore).b()
            8 -> (target as EventStore).k()
            9 -> {
                (target as Uploader).i.d()
                null
            }
            else -> {
                (target as WorkInitializer).run {
                    b.P().forEach { c.a(it, 1) }
                }
                null
            }
        }
    }
    override fun create(configuration: Configuration): SupportSQLiteOpenHelper {
        with(target as Context) {
            // The target context replaces the given configuration's; name and callback are kept.
            // The database goes in the no-backup directory and may be deleted if corrupt on
            // recovery.
            return FrameworkSQLiteOpenHelperFactory().create(
                    Configuration.builder(this).run {
                        name(configuration.name)
                        callback(configuration.callback)
                        noBackupDirectory(true)
                        allowDataLossOnRecovery(true)
                        build()
                    })
        }
    }
}
