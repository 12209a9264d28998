// Stand-in for the analytics SDK's settings object (the SDK can't be had here): holds what the app sets.
package unnamed;

public final class AnalyticsConfig {

    private boolean tracking;
    private int level;
    private int interval;

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean getTracking() {
        return tracking;
    }
}
