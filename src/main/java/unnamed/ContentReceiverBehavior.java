/*
 * An OnReceiveContentViewBehavior that consumes nothing: every received content is returned
 * unchanged, so the view's default handling applies.
 */
package unnamed;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;

public final class ContentReceiverBehavior implements OnReceiveContentViewBehavior {
    @Override
    public final ContentInfoCompat onReceiveContent(ContentInfoCompat contentInfo) {
        return contentInfo;
    }
}
