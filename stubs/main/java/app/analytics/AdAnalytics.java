/*
 * Stand-in for the Conviva SDK's ad analytics (not served here): only the members called. It sends
 * nothing: each call is only logged under the tag "Conviva".
 */
package app.analytics;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AdAnalytics extends BaseAnalytics {
    AdAnalytics(Context context, VideoAnalytics videoAnalytics, ExecutorService executor, TrackerListener trackerListener) {
        super(context, executor, trackerListener);
    }

    void attachClient(AnalyticsClient client) {
        this.client = client;
    }

    public void setAdMetadata(Map<String, ?> metadata) {
        log("setAdMetadata " + metadata);
    }

    public void setPlaybackState(String key, Object value) {
        log("setPlaybackState " + key + " " + value);
    }

    public void reportAdEnded() {
        log("reportAdEnded");
    }

    public void reportAdError(String message, ErrorSeverity severity) {
        log("reportAdError " + message + " " + severity);
    }
}
