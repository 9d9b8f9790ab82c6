/*
 * Stand-in for the Conviva SDK (not served here; app/analytics holds a renamed partial copy of it):
 * the factory of its system settings, only the members called.
 */
package app.core;

import android.content.Context;

import app.config.SdkConfig;

public final class SdkConfigFactory {
    public static SdkConfig create(Context context) {
        return new SdkConfig();
    }
}
