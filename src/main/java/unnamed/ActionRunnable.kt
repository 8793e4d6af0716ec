/*
 * Dispatches one Runnable over many unrelated targets. The integer given at construction picks a
 * branch in run, and that branch casts the held instance to the type it expects, then makes one
 * call or a short sequence of calls on it. Only the callers fix which id goes with which instance
 * type, so a mismatched pair fails with a ClassCastException at run time. Branch 4 creates another
 * instance with id 5 around a Job, and the fallback branch builds a DelegatingCallback with id 11,
 * so these runnables chain into one another.
 */
package unnamed

import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.activity.FullyDrawnReporter
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Consumer
import androidx.fragment.app.FragmentTransition
import androidx.lifecycle.ComputableLiveData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.InvalidationTracker
import androidx.window.area.WindowAreaControllerImpl
import androidx.window.layout.WindowLayoutInfo
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.WorkConstraintsTracker
import androidx.work.impl.constraints.WorkConstraintsTrackerKt
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.workers.ConstraintTrackingWorker
import androidx.work.impl.workers.ConstraintTrackingWorkerKt
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Job
import kotlin.jvm.functions.Function0

/**
 * Runs one of several actions on the wrapped instance; the action is chosen by callableId.
 */
class ActionRunnable(private val callableId:Int,val instance:Any):Runnable {
    /**
     * Holds the monitor of c while it clears e, then calls b.d() followed by a(), but only when d
     * is 0 and f is false.
     */
    private fun checkFullyDrawn() {
        val fdi = instance as FullyDrawnReporter
        synchronized(fdi.c) {
            fdi.e = false
            if (fdi.d == 0 && !fdi.f) {
                fdi.b.d()
                fdi.a()
            }
        }
    }

    private fun resetInvalidation() {
        val iti = instance as InvalidationTracker
        synchronized(iti.m) {
            iti.h = false
            iti.j.d()
        }
    }

    /**
     * Each branch returns on its own. An id outside 0 to 15, including a negative one, falls
     * through to the last branch and is treated as a WorkInitializer.
     */
    override fun run() {
        when(this.callableId) {
            0-> {
                (this.instance as CarouselLayoutManager).e1()
                return
            }
            1-> {
                (this.instance as ComponentActivity).invalidateOptionsMenu()
                return
            }
            2-> {
                androidx.activity.ComponentDialog.a(this.instance as ComponentDialog)
                return
            }
            3-> {
                @Suppress("UNCHECKED_CAST")
                val runnableEquiv = this.instance as ComputableLiveData<Any?>
                // The outer compareAndSet lets only one thread into the body at a time; a caller
                // that finds d already true leaves at once.
                while (runnableEquiv.d.compareAndSet(false,true)) {
                    var computed = false
                    var value: Any? = null
                    try {
                        // Recomputes for as long as c can be flipped from true to false, so a flag
                        // set again during a() causes another pass before anything is published.
                        while (runnableEquiv.c.compareAndSet(true, false)) {
                            value = runnableEquiv.a()
                            computed = true
                        }
                        if (computed) {
                            runnableEquiv.b.g(value)
                        }
                    } finally {
                        // Releasing d in finally keeps a throwing a() or g() from leaving the flag
                        // set and blocking every later run.
                        runnableEquiv.d.set(false)
                    }
                    // Loops again only if a value was produced and c was set meanwhile. This
                    // re-check covers a c set after the inner loop ended, which would otherwise go
                    // unhandled.
                    if(
                        !(computed && runnableEquiv.c.get())
                    ){
                        break
                    }
                }
                return
            }
            4-> {
                val ctwi = this.instance as ConstraintTrackingWorker
                if (ctwi.l.isCancelled()) {
                    return
                }
                // The delegate's class name comes from the input data. A missing or non-String
                // value gives null and, like an empty string, ends in Failure.
                val className = ctwi.getInputData().a.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME") as? String
                val logger = Logger.c()
                if (className == null || className.length == 0) {
                    logger.a(
                        ConstraintTrackingWorkerKt.a,
                        "No worker to delegate to."
                    )
                    ctwi.l.k(ListenableWorker.Result.Failure())
                    return
                }
                // The created delegate is kept in m, which startWork below dereferences; a null
                // result ends in Failure.
                ctwi.m = ctwi.getWorkerFactory().b(ctwi.getApplicationContext(), className, ctwi.i)
                if (ctwi.m == null) {
                    ctwi.l.k(ListenableWorker.Result.Failure())
                    return
                }
                val workManagerImpl = WorkManagerImpl.c(ctwi.getApplicationContext())
                val workDatabase = workManagerImpl.c
                // The spec is looked up by this worker's own id string, and no row means Failure.
                val workSpec = workDatabase.v().n(ctwi.getId().toString())
                if (workSpec == null) {
                    ctwi.l.k(ListenableWorker.Result.Failure())
                    return
                }
                val trackers = workManagerImpl.j
                val tracker = WorkConstraintsTracker(trackers)
                val schedule = WorkConstraintsTrackerKt.a(
                    tracker, workSpec,
                    workManagerImpl.d.d(),
                    ctwi
                )
                // When l completes, this listener runs branch 5 on the returned schedule, calling
                // b(null) on it as a Job; SynchronousExecutor runs it directly rather than posting
                // it.
                ctwi.l.a(ActionRunnable(5, schedule), SynchronousExecutor())
                // When the tracker reports the spec's constraints as not met, the result is Retry
                // and the delegate is never started.
                if (!tracker.a(workSpec)) {
                    ctwi.l.k(ListenableWorker.Result.Retry())
                    return
                }
                try {
                    // The delegate's future gets a DispatchRunnable2 listener that runs on the
                    // background executor.
                    val future = ctwi.m!!.startWork()
                    future.a(DispatchRunnable2(ctwi, 2, future), ctwi.getBackgroundExecutor())
                } catch (th: Throwable) {
                    // If startWork throws, the outcome is decided under lock j: Retry when k is
                    // set, Failure otherwise.
                    synchronized(ctwi.j) {
                        if (ctwi.k) {
                            ctwi.l.k(ListenableWorker.Result.Retry())
                        } else {
                            ctwi.l.k(ListenableWorker.Result.Failure())
                        }
                    }
                }
                return
            }
            5-> {
                (this.instance as Job).b(null)
                return
            }
            6-> {
                val cw = this.instance as CoroutineWorker
                // Calls b(null) on i only when j has been cancelled; otherwise nothing happens.
                if(cw.j.isCancelled){
                    cw.i.b(null)
                }
                return
            }
            7-> {
                @Suppress("UNCHECKED_CAST")
                val dialog = this.instance as kotlin.jvm.internal.Ref.ObjectRef<Function0<Unit>?>
                (dialog).element?.invoke()
                return
            }
            8-> {
                @Suppress("UNCHECKED_CAST")
                FragmentTransition.b(4, this.instance as java.util.ArrayList<android.view.View>);
                return
            }
            9-> {
                @Suppress("UNCHECKED_CAST")
                val windowLayoutInfoConsumer = this.instance as Consumer<WindowLayoutInfo>
                // The consumer receives a layout info with an empty feature list.
                windowLayoutInfoConsumer.accept(WindowLayoutInfo(emptyList()))
                return
            }
            10-> {
                checkFullyDrawn()
                return
            }
            11-> {
                resetInvalidation()
                return
            }
            12-> {
                val plli = instance as ProcessLifecycleOwner
                // ON_PAUSE is dispatched and g is set only when f is 0. Checking this first lets
                // the ON_STOP test below see g set in the same run, so f and e both at 0 yield
                // ON_PAUSE then ON_STOP.
                if (plli.f == 0) {
                    plli.g = true
                    plli.j.f(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP needs e at 0 and g already true, so it only comes after a run that set
                // g; h records that stop was dispatched.
                if (plli.e == 0 && plli.g) {
                    plli.j.f(Lifecycle.Event.ON_STOP)
                    plli.h = true
                }
                return
            }
            13-> {
                val til = this.instance as TextInputLayout
                til.h.requestLayout()
                return
            }
            14-> {
                val toolbar = this.instance as Toolbar
                toolbar.n()
                return
            }
            15-> {
                val rdsc = this.instance as WindowAreaControllerImpl.RearDisplaySessionConsumer
                rdsc.f.b()
                return
            }
            else -> {
                // Fallback for every other id: passes a DelegatingCallback of kind 11, wrapping
                // this initializer, to a() on its d field.
                val workInitializer = this.instance as WorkInitializer
                workInitializer.d.a(
                    DelegatingCallback(
                        11,
                        workInitializer
                    )
                )
                return
            }
        }
    }
}
