/*
 * Ties a LifecycleController's dispatch queue to its owner's lifecycle. DESTROYED cancels the
 * parent job and finishes the controller, and any other state is compared with the controller's
 * minimum state.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleController
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

class ControllerLifecycleObserver(
        val controller : LifecycleController,
        val parentJob: Job
)
    : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (source.lifecycle.currentState == Lifecycle.State.DESTROYED) {
            parentJob.cancel()
            controller.finish()
        } else {
            // The comparison follows the enum order, so CREATED against a STARTED minimum is
            // negative, while RESUMED against it is positive.
            val expState = source.lifecycle.currentState.compareTo(controller.minState)
            controller.dispatchQueue.run {
                if (expState < 0) {
                    // pause
                    a = true
                } else if (a) {
                    // resume and run the queued work
                    check(!b) { "Cannot resume a finished dispatcher" }
                    a = false
                    a()
                }
            }
        }
    }
}
