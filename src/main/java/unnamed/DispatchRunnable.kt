/*
 * Keeps a target and two arguments untyped and casts them by kind when run, so each kind needs its
 * own matching types or a cast throws ClassCastException. Kind 1 waits on a worker's future, then,
 * under the processor's lock, matches the wrapper by work spec id and passes the result to each
 * listener. Every other kind only forwards to a single call.
 */
package unnamed

import android.graphics.Rect
import android.view.View
import androidx.fragment.app.FragmentTransitionImpl
import androidx.room.QueryInterceptorDatabase
import androidx.work.Logger
import androidx.work.impl.ExecutionListener
import androidx.work.impl.Processor
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.model.WorkSpecKt
import com.google.common.util.concurrent.ListenableFuture
import java.util.ArrayList
import java.util.concurrent.ExecutionException

/* Runs one of several deferred tasks, selected by kind. */
class DispatchRunnable(val target: Any?, val argA: Any?, val argB: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0     -> { //bounds of a view on screen into the given rect
                FragmentTransitionImpl.j(argA as View?, argB as Rect)
            }
            1     -> { //a worker finished: clean it up and tell the listeners
                val processor = target as Processor
                val future = argA as ListenableFuture<*>
                val wrapper = argB as WorkerWrapper
                // Stays true if the future was interrupted or failed, because both exceptions are
                // swallowed.
                var reschedule = true
                try {
                    reschedule = future.get() as Boolean
                } catch (e: InterruptedException) {
                } catch (e: ExecutionException) {
                }
                synchronized(processor.k) {
                    val id = WorkSpecKt.a(wrapper.h)
                    val workSpecId = id.a
                    // This is an identity check: processor.c runs only when processor.e returns
                    // this exact wrapper for the id, not merely an equal one.
                    if (processor.e(workSpecId) === wrapper) {
                        processor.c(workSpecId)
                    }
                    Logger.c()
                    for (listener in processor.j as ArrayList<ExecutionListener>) {
                        listener.d(id, reschedule)
                    }
                }
            }
            else  -> { //query callback of the database
                (target as QueryInterceptorDatabase).g.a()
            }
        }
    }
}
