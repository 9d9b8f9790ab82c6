/*
 * Stand-in for the Conviva SDK's internal event relay (not served here): only the members called.
 * Published events go nowhere.
 */
package app.analytics;

import android.content.Context;

public final class SdkEventRelay {
    public enum EventType {
        VIDEO_EVENTS_SDK_INIT
    }

    private static SdkEventRelay instance;

    public static synchronized SdkEventRelay getInstance(Context context) {
        if (instance == null) {
            instance = new SdkEventRelay();
        }
        return instance;
    }

    public void publish(EventType type, Object payload) { }
}
