/*
 * Stand-in for the Conviva SDK's heartbeat listener (not served here): a player proxy that is one
 * reports the play head and buffer length when the SDK asks.
 */
package app.analytics;

public interface HeartbeatListener {
    void onHeartbeat();
}
