// Stand-in for the analytics SDK's settings object (the SDK can't be had here): keeps the tracking switch,
// the one setting the stand-in reads; level and interval are taken and not kept.
package unnamed;

public final class AnalyticsConfig {

    private boolean tracking;

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public void setLevel(int level) {
    }

    public void setInterval(int interval) {
    }

    public boolean getTracking() {
        return tracking;
    }
}
