/*
 * Runs one of seventeen actions picked by kind. Values 0 through 15 each have their own branch,
 * and any other value, negative ones included, takes the last branch. Each branch casts target and
 * argument to the types its action needs, so a mismatch shows up as a ClassCastException only when
 * run is called, not at construction. The fields are set once in the constructor, so an instance
 * repeats the same action each time it runs. Every branch except kind 6 throws on a null target.
 */
package unnamed

import android.app.job.JobParameters
import android.graphics.Typeface
import android.util.Log
import android.webkit.WebView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DefaultSpecialEffectsController
import androidx.fragment.app.SpecialEffectsController
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.lifecycle.DispatchQueue
import androidx.room.MultiInstanceInvalidationClient
import androidx.room.`MultiInstanceInvalidationClient$1`
import androidx.room.QueryInterceptorDatabase
import androidx.room.TransactionExecutor
import androidx.window.area.WindowAreaControllerImpl
import androidx.window.area.WindowAreaSession
import androidx.window.layout.WindowLayoutInfo
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend
import androidx.work.ListenableWorker
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.utils.WorkForegroundRunnable
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.common.util.concurrent.ListenableFuture

class DispatchRunnable2 : Runnable {
    val target: Any?
    val argument: Any?
    val kind: Int
    override fun run() {
        when (kind) {
            0 -> {
                // Scripting and automatic window opening are switched on before the page loads, so
                // scripts in the HTML from the StringBuilder run, and relative links resolve
                // against the app's asset folder. A null argument would load the text null, since
                // toString on a null receiver returns that.
                val aboutView = target as WebView?
                val sb = argument as StringBuilder?
                aboutView!!.settings.javaScriptCanOpenWindowsAutomatically = true
                aboutView.settings.javaScriptEnabled = true
                aboutView.loadDataWithBaseURL(
                    "file:///android_asset/",
                    sb.toString(),
                    "text/html",
                    "utf-8",
                    null
                )
            }
            1 -> {
                // Each listener receives, in list order, the same value read from the tracker's e
                // field. A null list throws before any listener is called.
                val onConstraintsMetCallbacks = target as List<ConstraintListener<Any?>>?
                val constraintsState = argument as ConstraintTracker<Any?>?
                for (callback in onConstraintsMetCallbacks!!) {
                    callback.a(constraintsState!!.e)
                }
            }
            2 -> {
                // The check of k and the call on l both happen under the monitor of j. When k is
                // true, a new Retry result goes to l.k; otherwise the inner future goes to l.m.
                val worker = target as ConstraintTrackingWorker?
                val innerFuture = argument as ListenableFuture<ListenableWorker.Result?>?
                synchronized(worker!!.j) {
                    if (worker.k) {
                        worker.l.k(ListenableWorker.Result.Retry())
                    } else {
                        worker.l.m(innerFuture)
                    }
                }
            }
            3 -> {
                val triggerNextQueuedOp = target as DefaultSpecialEffectsController
                // The cast is non-null, so a null target fails on the cast itself.
                val startedAndCompletedOps = argument as SpecialEffectsController.Operation?
                triggerNextQueuedOp.a(startedAndCompletedOps)
            }
            4 -> {
                val dispatchQueue = target as DispatchQueue?
                val nextRunnable = argument as Runnable?
                if (!dispatchQueue!!.d.offer(nextRunnable)) {
                    throw IllegalStateException("cannot enqueue any more runnables")
                }
                dispatchQueue.a()
            }
            5 -> {
                val policy = target as FragmentStrictMode.Policy?
                val violation = argument as Violation?
                policy!!.b.a()
            }
            6 -> {
                // The violation is logged with the name passed as target and then rethrown, so
                // this runnable ends by throwing it on whatever thread runs it.
                val violation = argument as Violation?
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in ${target as String?}", violation)
                throw violation!!
            }
            7 -> {
                val service = target as JobInfoSchedulerService?
                val params = argument as JobParameters?
                service!!.jobFinished(params, false)
            }
            8 -> {
                val client = target as MultiInstanceInvalidationClient?
                val tables = argument as Array<String?>?
                val tracker = client!!.b
                val stackTables = tables!!.copyOf()
                synchronized(tracker.k) {
                    for ((key, value) in tracker.k) {
                        // The array is copied before the lock is taken, and every listener
                        // receives that copy. Entries whose key is a
                        // MultiInstanceInvalidationClient$1 are skipped, and the map's monitor is
                        // held for the whole loop.
                        if (key !is `MultiInstanceInvalidationClient$1`) {
                            value.b(stackTables)
                        }
                    }
                }
            }
            9 -> {
                val database = target as QueryInterceptorDatabase?
                val sql = argument as String?
                database!!.g.a()
            }
            10 -> {
                val fontCallback1 = target as ResourcesCompat.FontCallback?
                val typeface1 = argument as Typeface?
                fontCallback1!!.c(typeface1)
            }
            11 -> {
                val wrapper = target as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper?
                val newLayoutInfo = argument as WindowLayoutInfo?
                wrapper!!.c.accept(newLayoutInfo)
            }
            12 -> {
                val timeLimiter = target as TimeLimiter?
                val startStopToken = argument as StartStopToken?
                timeLimiter!!.b.b(startStopToken, 3)
            }
            13 -> {
                val command1 = target as Runnable?
                val executor1 = argument as TransactionExecutor?
                try {
                    command1!!.run()
                } finally {
                    // finally makes executor1.a() run even when the command throws; the exception
                    // still propagates afterwards.
                    executor1!!.a()
                }
            }
            14 -> {
                val consumer = target as WindowAreaControllerImpl.RearDisplaySessionConsumer?
                val session = argument as WindowAreaSession?
                consumer!!.f.a()
            }
            15 -> {
                val workSpec = target as WorkForegroundRunnable?
                val future = argument as SettableFuture<Any?>?
                if (!workSpec!!.e.isCancelled) {
                    future!!.m(workSpec.h.getForegroundInfoAsync())
                } else {
                    future!!.cancel(true)
                }
            }
            else -> {
                // The argument future is cancelled only when u is cancelled; otherwise nothing
                // happens.
                val workerWrapper = target as WorkerWrapper?
                if (workerWrapper!!.u.isCancelled) {
                    (argument as ListenableFuture<*>?)!!.cancel(true)
                }
            }
        }
    }

    /**
     * Instantiates a new instance of [DispatchRunnable2].
     *
     * @param target   The object the action works on.
     * @param kind     Which action [run] performs.
     * @param argument The second value the action uses.
     */
    constructor(target: Any?, kind: Int, argument: Any?) {
        this.target = target
        this.argument = argument
        this.kind = kind
    }
}
