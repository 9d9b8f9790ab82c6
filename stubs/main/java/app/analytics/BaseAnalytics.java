/*
 * Stand-in for the Conviva SDK (not served here; app/analytics holds a renamed partial copy of it):
 * the base of its video and ad analytics objects, only the members that the copy and the library
 * call. It sends nothing: each call is only logged under the tag "Conviva".
 */
package app.analytics;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;

public abstract class BaseAnalytics {
    public interface TrackerListener {
        void onTrackerReleased(BaseAnalytics tracker);
    }

    private final TrackerListener trackerListener;
    protected AnalyticsClient client;

    BaseAnalytics(Context context, ExecutorService executor, TrackerListener trackerListener) {
        this.trackerListener = trackerListener;
    }

    void log(String call) {
        Log.d("Conviva", getClass().getSimpleName() + "." + call);
    }

    public void reportPlayerEvent(String eventName) {
        log("reportPlayerEvent " + eventName);
    }

    public void release() {
        log("release");
        client = null;
        if (trackerListener != null) {
            trackerListener.onTrackerReleased(this);
        }
    }
}
