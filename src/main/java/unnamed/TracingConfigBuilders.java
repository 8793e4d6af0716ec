/*
 * Helpers for a webkit TracingConfig.Builder; each step returns the builder its call gives back,
 * so steps chain.
 */
package unnamed;

import android.webkit.TracingConfig;

import java.util.Collections;

public abstract class TracingConfigBuilders {
    public static TracingConfig.Builder newBuilder() {
        return new TracingConfig.Builder();
    }

    public static TracingConfig.Builder withNoCategories(TracingConfig.Builder builder) {
        // An empty collection adds no categories.
        return builder.addCategories(Collections.<String>emptyList());
    }

    public static TracingConfig.Builder withDefaultTracingMode(TracingConfig.Builder builder) {
        // RECORD_UNTIL_FULL makes tracing stop recording once its buffer is full.
        return builder.setTracingMode(TracingConfig.RECORD_UNTIL_FULL);
    }
}
