/*
 * Two unrelated setters: one for a periodic flag in a PersistableBundle and one for accessibility
 * traversal order.
 */
package unnamed;

import android.os.PersistableBundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class PeriodicAndTraversalHelpers {
    public static void putPeriodic(PersistableBundle persistableBundle, boolean z) {
        // Readers must use the same key; a later put overwrites the value.
        persistableBundle.putBoolean("EXTRA_IS_PERIODIC", z);
    }

    public static void setTraversalAfterView(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
        // The node is visited after view during accessibility traversal.
        accessibilityNodeInfo.setTraversalAfter(view);
    }
}
