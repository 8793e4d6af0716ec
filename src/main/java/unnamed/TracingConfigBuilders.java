package unnamed;

import android.webkit.TracingConfig;

import java.util.Collection;

public abstract class TracingConfigBuilders {
    public static TracingConfig.Builder newBuilder() {
        return new TracingConfig.Builder();
    }

    public static TracingConfig.Builder withNullCategories(TracingConfig.Builder builder) {
        // The cast selects the Collection overload of addCategories for the null argument.
        return builder.addCategories((Collection) null);
    }

    public static TracingConfig.Builder withDefaultTracingMode(TracingConfig.Builder builder) {
        return builder.setTracingMode(0);
    }
}
