// Kept out of the build (build/excluded-sources.txt): the library-internal parts split out of HighlightRunnable (its androidx.window consumer mode), moved here verbatim.
package unnamed

import androidx.window.area.WindowAreaControllerImpl

class HighlightRunnableLibrary : Runnable {
    private var mode : Int
    private var start : Int
    private var end : Int
    private lateinit var target : Any

    constructor(a_start: Int, a_end: Int, a_target: WindowAreaControllerImpl.RearDisplayPresentationSessionConsumer) {
        // Callback
        mode = 1
        target = a_target
        start = a_start
        end = a_end
    }

    override fun run() {
        when (mode) {
            else -> {
                WindowAreaControllerImpl.RearDisplayPresentationSessionConsumer.a(
                    start,
                    end,
                    target as WindowAreaControllerImpl.RearDisplayPresentationSessionConsumer
                )
            }
        }
    }}
