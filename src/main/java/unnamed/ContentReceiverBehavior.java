package unnamed;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;
import androidx.core.view.ViewCompat;

import java.util.WeakHashMap;

/**
 * Passes content back unchanged, so it is left for default handling.
 */
public final class ContentReceiverBehavior implements OnReceiveContentViewBehavior {
    @Override
    public final ContentInfoCompat a(ContentInfoCompat contentInfo) {
        WeakHashMap weakHashMap = ViewCompat.a;
        return contentInfo;
    }
}
