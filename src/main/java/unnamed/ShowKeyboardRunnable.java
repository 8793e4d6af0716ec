/*
 * A Runnable that requests the soft keyboard for a given view. It uses the window insets
 * controller when the flag allows, and otherwise InputMethodManager.
 */
package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class ShowKeyboardRunnable implements Runnable {
    public final boolean useInsetsController;
    public final View view;

    public ShowKeyboardRunnable(View view) {
        this.view = view;
        // The only constructor sets the flag to false, so run always takes the InputMethodManager
        // path with SHOW_IMPLICIT.
        this.useInsetsController = false;
    }

    @Override
    public final void run() {
        View view = this.view;
        if (this.useInsetsController) {
            WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(view);
            // With no controller, execution falls through to the InputMethodManager call.
            if (controller != null) {
                controller.show(WindowInsetsCompat.Type.ime());
                return;
            }
        }
        ((InputMethodManager) ContextCompat.getSystemService(view.getContext(), InputMethodManager.class)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
