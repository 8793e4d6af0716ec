/*
 * Builds a WebMessage from string data and an array of ports to send with it; noOp does nothing.
 */
package unnamed;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

public abstract class WebMessageHelpers {
    public static WebMessage createWebMessage(String str, WebMessagePort[] webMessagePortArr) {
        return new WebMessage(str, webMessagePortArr);
    }

    public static void noOp() {
    }
}
