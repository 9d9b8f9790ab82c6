/*
 * Stand-in for the Conviva SDK's player proxy (not served here): what the SDK calls on the tracker
 * that PlayerProxyFactory attaches to a player.
 */
package hd;

public interface ConvivaProxy {
    /** Starts reporting the player: its framework, then its state. */
    void startSession();

    /** Asks the proxy to report the metric of that key (the CDN's IP). */
    void requestMetric(String key);

    /** Stops reporting and detaches from the player. */
    void release();
}
