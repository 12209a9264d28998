// Stand-in for the analytics SDK's client (the SDK can't be had here): sends nothing anywhere,
// it only writes each screen event to the Android log when tracking is on.
package unnamed;

import android.util.Log;

public final class Analytics {

    private final AnalyticsConfig config;

    Analytics(AnalyticsConfig config) {
        this.config = config;
    }

    /** Screen event. */
    public void t(String screenName) {
        if (config.getTracking()) {
            Log.i("Analytics", "screen " + screenName);
        }
    }
}
