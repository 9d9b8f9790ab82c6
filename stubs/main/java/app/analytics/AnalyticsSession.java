/*
 * Stand-in for the Conviva SDK's session base (not served here): only the members that its copied
 * DefaultAnalyticsSession uses.
 */
package app.analytics;

import java.util.HashMap;
import java.util.Map;

import app.util.Relay;

abstract class AnalyticsSession {
    protected AnalyticsClient client;
    protected int sessionId = -2;
    protected AnalyticsClient.PlayerStateManager playerState;
    protected Map<String, String> metadata = new HashMap<>();

    AnalyticsSession(AnalyticsClient client, Relay relay) {
        this.client = client;
    }

    protected Object getParentSession() {
        return null;
    }

    protected void prepareSession() { }

    protected void startSession() {
        updateSession();
    }

    protected void updateSession() { }

    protected void notifySessionStarted() { }
}
