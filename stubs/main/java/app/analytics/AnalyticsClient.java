/*
 * Stand-in for the Conviva SDK's client (not served here): only the members called. No backend is
 * reached: events are only logged under the tag "Conviva", and sessions are numbered locally.
 */
package app.analytics;

import android.util.Log;

import java.util.Map;

import app.core.GatewayConfig;
import app.core.SdkContext;
import app.core.SdkException;

public class AnalyticsClient {
    public static final class PlayerStateManager {
        public void attachSession(AnalyticsSession session) { }
    }

    private boolean initialized;
    private int lastSessionId = -1;

    public AnalyticsClient(GatewayConfig gatewayConfig, SdkContext sdk, String version) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void sendEvent(int sessionId, String eventName, Map<String, Object> attributes) throws SdkException {
        Log.d("Conviva", "AnalyticsClient.sendEvent " + eventName + " " + attributes);
    }

    public PlayerStateManager createPlayerState() throws SdkException {
        return new PlayerStateManager();
    }

    public int createSession(int parentSessionId, Map<String, String> metadata, PlayerStateManager playerState, String version) throws SdkException {
        return ++lastSessionId;
    }

    public void release() throws SdkException {
        initialized = false;
    }
}
