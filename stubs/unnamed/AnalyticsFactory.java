// Stand-in for the analytics SDK's entry point (the SDK can't be had here): builds a local
// Analytics from the app's configuration block; the write key is not used.
package unnamed;

import android.content.Context;

import kotlin.jvm.functions.Function1;

public final class AnalyticsFactory {

    private AnalyticsFactory() {
    }

    public static Analytics create(String writeKey, Context context, Function1<? super AnalyticsConfig, ?> configure) {
        AnalyticsConfig config = new AnalyticsConfig();
        configure.invoke(config);
        return new Analytics(config);
    }
}
