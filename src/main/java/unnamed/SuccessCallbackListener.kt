/*
 * Passes each successful task result, null included, straight to the wrapped function, and both
 * kinds do exactly the same.
 */
package unnamed

import com.google.android.gms.tasks.OnSuccessListener

class SuccessCallbackListener(val kind: Int, val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        when (kind) {
            0     -> {
                function.invoke(result)
            }
            else  -> {
                function.invoke(result)
            }
        }
    }
}
