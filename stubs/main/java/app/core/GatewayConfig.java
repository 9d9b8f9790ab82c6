/*
 * Stand-in for the Conviva SDK (not served here; app/analytics holds a renamed partial copy of it):
 * its gateway settings, only the members called.
 */
package app.core;

public class GatewayConfig {
    public String gatewayUrl;
    public int heartbeatInterval;

    public GatewayConfig(String customerKey) { }
}
