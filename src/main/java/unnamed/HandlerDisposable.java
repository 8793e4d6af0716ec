/*
 * Disposable handle that cancels a Runnable by passing it to removeCallbacks on the context's g.
 */
package unnamed;

import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.android.HandlerContext;

public final class HandlerDisposable implements DisposableHandle {
    public final HandlerContext context;

    public final Runnable runnable;

    public HandlerDisposable(HandlerContext handlerContext, Runnable runnable) {
        this.context = handlerContext;
        this.runnable = runnable;
    }

    @Override // kotlinx.coroutines.DisposableHandle
    public final void a() {
        // removeCallbacks matches by instance, so an equal but different Runnable would not be
        // removed.
        this.context.g.removeCallbacks(this.runnable);
    }
}
