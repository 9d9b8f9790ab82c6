/*
 * Stand-in for the Conviva SDK (not served here; app/analytics holds a renamed partial copy of it):
 * its system context, only the members called.
 */
package app.core;

import app.config.SdkConfig;

public class SdkContext {
    public SdkContext(SdkConfig sdkConfig, LogConfig logConfig) { }

    public void cleanup() { }
}
