// Kept out of the build (build/excluded-dev.txt): the Snackbar branch of RestoreOrStopClickListener, library code
// (Snackbar internals), moved here verbatim when RestoreOrStopClickListener kept only the app's branches.
package unnamed

import android.view.View
import com.google.android.material.snackbar.Snackbar

class RestoreOrStopClickListenerLibrary(private val instance: Any, private val anim: Any?) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (0) {
            else->{
                (this.instance as Snackbar)
                (this.anim as View.OnClickListener).onClick(v)
                // The wrapped listener runs before b(1) is called on the Snackbar.
                instance.b(1)
                return
            }
        }
    }
}
