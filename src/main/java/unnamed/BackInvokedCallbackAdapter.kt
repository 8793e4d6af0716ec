package unnamed

import android.window.OnBackInvokedCallback
import com.google.android.material.motion.MaterialBackHandler

/*
  An OnBackInvokedCallback that forwards to a MaterialBackHandler, a function or a Runnable,
  depending on kind.
  */
class BackInvokedCallbackAdapter(val kind: Int, val target: Any) : OnBackInvokedCallback {

    /**
     * kind 0 needs a MaterialBackHandler, 1 a () -> Unit, and anything else a Runnable. A target
     * of another type throws ClassCastException.
     */
    override fun onBackInvoked() {
        when (kind) {
            0 -> (target as MaterialBackHandler).handleBackInvoked()
            1 -> (target as () -> Unit)()
            else -> (target as Runnable).run()
        }
    }
}
