/*
 * Schedules a one-off task on the main thread: run() builds a Handler on the main looper and posts
 * a ContextRunnable for the stored Context after a randomized delay.
 */
package androidx.profileinstaller;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

import unnamed.ContextRunnable;

public final class a implements Runnable {
    public final ProfileInstallerInitializer e;
    public final Context f;

    public a(ProfileInstallerInitializer e, Context f) {
        this.e = e;
        this.f = f;
    }

    @Override
    public final void run() {
        e.getClass();
        Handler handler = Build.VERSION.SDK_INT >= 28
                ? ProfileInstallerInitializer.Handler28Impl.createAsync(Looper.getMainLooper())
                : new Handler(Looper.getMainLooper());
        // Math.max(1000, 1) is 1000, so nextInt returns 0 to 999 and the post runs 5000 to 5999 ms
        // later.
        int nextInt = new Random().nextInt(Math.max(1000, 1));
        handler.postDelayed(new ContextRunnable(f, 0), nextInt + 5000);
    }
}
