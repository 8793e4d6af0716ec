/*
 * Choreographer frame callback that wraps either a coroutine continuation (kind 0) or a Runnable
 * (kind 1), with the constructor fixing the kind. On a frame, kind 0 resumes the continuation,
 * while kind 1 runs the Runnable and ignores the frame time. Choreographer calls a posted callback
 * once, so each wait needs a new posting.
 */
package unnamed;

import android.view.Choreographer;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.android.HandlerDispatcherKt;
import kotlinx.coroutines.internal.MainDispatcherLoader;
import kotlinx.coroutines.scheduling.DefaultScheduler;

public final class FrameCallbackDispatcher implements Choreographer.FrameCallback {
    public final int kind;
    /**
     * Holds the continuation or the Runnable; doFrame casts it back according to kind.
     */
    public final Object target;

    public FrameCallbackDispatcher(CancellableContinuation continuation) {
        this.kind = 0;
        this.target = continuation;
    }

    public FrameCallbackDispatcher(Runnable runnable) {
        this.kind = 1;
        this.target = runnable;
    }

    @Override // android.view.Choreographer.FrameCallback
    public final void doFrame(long j) {
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                int handlerDispatcherValue = HandlerDispatcherKt.a;
                DefaultScheduler defaultScheduler = Dispatchers.a;
                MainCoroutineDispatcher mainDispatcher = MainDispatcherLoader.a;
                // Resumes the waiting continuation with the frame time.
                ((CancellableContinuation) obj).f(mainDispatcher, Long.valueOf(j));
                break;
            default:
                Runnable runnable = (Runnable) obj;
                // The frame time j is not handed to the Runnable.
                runnable.run();
                break;
        }
    }
}
