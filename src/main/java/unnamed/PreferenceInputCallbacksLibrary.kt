// The library-internal parts split out of PreferenceInputCallbacks (its datatransport TransportScheduleCallback part), kept out of the build.
package unnamed

import com.google.android.datatransport.TransportScheduleCallback

class PreferenceInputCallbacksLibrary: TransportScheduleCallback {
    /**
     * Scheduling errors are ignored.
     */
    override fun onSchedule(error: Exception?) {
    }
}
