/*
 * Stand-in for the Conviva SDK's video analytics (not served here): only the members called. It
 * sends nothing: each call is only logged under the tag "Conviva".
 */
package app.analytics;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class VideoAnalytics extends BaseAnalytics {
    VideoAnalytics(Context context, ExecutorService executor, TrackerListener trackerListener) {
        super(context, executor, trackerListener);
    }

    void bindClient(AnalyticsClient client) {
        this.client = client;
    }

    public void setPlayer(Object player) {
        log("setPlayer " + player);
    }

    public void setContentMetadata(Map<String, ?> metadata) {
        log("setContentMetadata " + metadata);
    }

    public void updateMetadata(Map<String, ?> metadata) {
        log("updateMetadata " + metadata);
    }

    public void reportEvent(String eventName) {
        log("reportEvent " + eventName);
    }

    public void reportPlaybackFailure(String message) {
        log("reportPlaybackFailure " + message);
    }

    public void reportPlaybackError(String message) {
        log("reportPlaybackError " + message);
    }

    public void reportError(String message, ErrorSeverity severity) {
        log("reportError " + message + " " + severity);
    }

    public void reportPlaybackEnded() {
        log("reportPlaybackEnded");
    }

    public void reportAdBreakStarted(AdPlaybackMode playbackMode, AdInsertionMode insertionMode) {
        log("reportAdBreakStarted " + playbackMode + " " + insertionMode);
    }

    public void reportAdBreakEnded() {
        log("reportAdBreakEnded");
    }

    public void cleanUp() {
        log("cleanUp");
    }
}
