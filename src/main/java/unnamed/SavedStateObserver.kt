/*
 * Sets registry.f to true on ON_START and false on ON_STOP, so it tracks whether the owner is
 * between start and stop. Every other lifecycle event returns early and leaves it unchanged.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

class SavedStateObserver(val registry: SavedStateRegistry) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val startFlag = when (event) {
            Lifecycle.Event.ON_START -> true
            Lifecycle.Event.ON_STOP  -> false
            else                     -> return
        }
        registry.f = startFlag
    }
}
