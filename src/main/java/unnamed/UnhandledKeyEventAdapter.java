/*
 * Wraps an androidx OnUnhandledKeyEventListenerCompat so it can be registered as the platform
 * View.OnUnhandledKeyEventListener, passing the view and key event unchanged to the delegate.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

public final class UnhandledKeyEventAdapter implements View.OnUnhandledKeyEventListener {
    public final ViewCompat.OnUnhandledKeyEventListenerCompat delegate;

    public UnhandledKeyEventAdapter(ViewCompat.OnUnhandledKeyEventListenerCompat listener) {
        this.delegate = listener;
    }

    @Override
    public final boolean onUnhandledKeyEvent(View view, KeyEvent keyEvent) {
        // The delegate's result is reported as the handled flag.
        return this.delegate.onUnhandledKeyEvent(view, keyEvent);
    }
}
