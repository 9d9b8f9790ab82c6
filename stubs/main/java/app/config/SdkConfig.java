/*
 * Stand-in for the Conviva SDK (not served here; app/analytics holds a renamed partial copy of it):
 * its system settings, only the members called.
 */
package app.config;

public class SdkConfig {
    public boolean isValid() {
        return true;
    }
}
