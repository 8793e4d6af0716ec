// The library-internal parts split out of ContentReceiverBehavior (an unused read of ViewCompat's internal map), kept out of the build.
package unnamed;

import androidx.core.view.ViewCompat;

import java.util.WeakHashMap;

final class ContentReceiverBehaviorLibrary {
    static void onReceiveContent() {
        WeakHashMap weakHashMap = ViewCompat.a;
    }
}
