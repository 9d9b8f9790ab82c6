/*
 * Stand-in for the Conviva SDK's video analytics (not served here): only the members called. It
 * sends nothing: each call is only logged under the tag "Conviva". The player it is given is
 * handed to PlayerProxyFactory, whose proxy reports the player's playback here until released;
 * the proxy is asked for the play head with each state it reports and once more before release.
 */
package app.analytics;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import hd.ConvivaProxy;

public class VideoAnalytics extends BaseAnalytics {
    /** Whether the player proxy reports the player's errors. */
    public final AtomicBoolean playerErrorReporting = new AtomicBoolean(true);

    private ConvivaProxy playerProxy;

    VideoAnalytics(Context context, ExecutorService executor, TrackerListener trackerListener) {
        super(context, executor, trackerListener);
    }

    void bindClient(AnalyticsClient client) {
        this.client = client;
    }

    public void setPlayer(Object player) {
        log("setPlayer " + player);
        releasePlayerProxy();
        if (player != null) {
            playerProxy = PlayerProxyFactory.createPlayerProxy(player, this);
        }
    }

    private void heartbeat() {
        if (playerProxy instanceof HeartbeatListener) {
            ((HeartbeatListener) playerProxy).onHeartbeat();
        }
    }

    private void releasePlayerProxy() {
        if (playerProxy != null) {
            heartbeat();
            playerProxy.release();
            playerProxy = null;
        }
    }

    void log(String message, LogLevel level) {
        log("log " + level + " " + message);
    }

    public void setPlayerMetadata(Map<String, ?> metadata) {
        log("setPlayerMetadata " + metadata);
    }

    /** A playback metric; a state also takes a heartbeat. */
    public void setPlaybackState(String key, Object... values) {
        StringBuilder call = new StringBuilder("setPlaybackState " + key);
        for (Object value : values) {
            call.append(' ').append(value);
        }
        log(call.toString());
        if ("Conviva.playback_state".equals(key)) {
            heartbeat();
        }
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
        releasePlayerProxy();
    }

    @Override
    public void release() {
        releasePlayerProxy();
        super.release();
    }
}
