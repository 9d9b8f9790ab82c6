/*
 * Creates one shared analytics client and the video and ad analytics objects bound to it. Every
 * setup, report and release step is queued onto one background thread, which runOnExecutor creates
 * when it is first needed. Each queued task takes the shared lock before touching the static
 * client, settings, SDK context and tracked list, so the tasks run one at a time in the order they
 * were submitted. Objects built before init's task has created a client are logged as not
 * configured and left unbound. The nested lifecycle tracker turns activity start and stop
 * callbacks into foreground and background events, which are sent to every tracked object.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.config.SdkConfig;
import app.core.GatewayConfig;
import app.core.LogConfig;
import app.core.SdkConfigFactory;
import app.core.SdkContext;
import app.core.SdkException;
import app.util.NamedThreadFactory;
import app.util.StringUtils;

/**
 * Entry point that sets up the analytics client and keeps track of the analytics objects it builds.
 */
public class AnalyticsHub {
    private static final String TAG = "od.d";

    /**
     * Single-thread executor, created by runOnExecutor when null; release shuts it down and sets
     * it back to null, so a later call starts a fresh one.
     */
    private static ExecutorService executor;
    /**
     * Handed to every analytics object built here, and created together with the executor on the
     * first runOnExecutor call.
     */
    private static BaseAnalytics.TrackerListener trackerListener;
    /**
     * Copy-on-write, so the foreground/background loops and release iterate a snapshot while a
     * released object's listener callback removes entries from the list.
     */
    private static List<BaseAnalytics> trackedAnalytics = new CopyOnWriteArrayList<>();

    /**
     * Guards client, sdk, defaultSettings and trackedAnalytics; the static synchronized
     * runOnExecutor uses the class monitor instead.
     */
    private static final Object lock = new Object();


    // Package visibility for synchronization in classes
    static Object getLock() {
        return lock;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * The shared analytics client.
     */
    protected static AnalyticsClient client;

    /**
     * Settings merged from every init call.
     */
    protected static Map<String, Object> defaultSettings;

    /**
     * Built by initClient from the SDK config and log settings, and cleaned up by release.
     */
    static SdkContext sdk;

    /**
     * Returns at once with an object that has no client yet. The client is attached later on the
     * executor thread, and only if it has been initialized by then; otherwise the object stays
     * unbound and untracked. On the very first call the constructor receives a null executor and
     * listener, because runOnExecutor creates both only afterwards.
     */
    public static AdAnalytics buildAdAnalytics(final Context context, final VideoAnalytics videoAnalytics) {
        final AdAnalytics adAnalytics = new AdAnalytics(context, videoAnalytics, executor, trackerListener);

        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    if(client == null || !client.isInitialized()) {
                        Log.e(getTag(), "buildAdAnalytics() : ConvivaVideoAnalytics not yet configured");
                        return;
                    }

                    adAnalytics.attachClient(client);
                    // Tracking it is what lets foreground/background events and release reach this
                    // object.
                    trackedAnalytics.add(adAnalytics);
                }
            }
        });


        return adAnalytics;
    }

    /**
     * Same deferred pattern as buildAdAnalytics, but the client is bound with bindClient.
     */
    public static VideoAnalytics buildVideoAnalytics(final Context context) {
        final VideoAnalytics videoAnalytics = new VideoAnalytics(context, executor, trackerListener);

        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    if(client == null || !client.isInitialized()) {
                        Log.e(getTag(), "buildVideoAnalytics() : ConvivaVideoAnalytics not yet configured");
                        return;
                    }

                    videoAnalytics.bindClient(client);
                    trackedAnalytics.add(videoAnalytics);
                }
            }
        });
        return videoAnalytics;
    }

    /**
     * Called only under the lock on the executor thread. It does nothing once a client exists, so
     * only the first successful call's key and settings take effect. An empty key, a null context
     * or an invalid config leaves client null, and later tasks then log "not yet configured".
     */
    private static void initClient(
            Context appContext,
            String customerKey,
            Map<String, Object> settings,
            SdkConfig sdkConfig)
     {
        if(client != null) {
            return;
        }

        if (!StringUtils.isNotEmpty(customerKey)) {
            Log.e(TAG, "SDK NOT ready due to lack of customerKey");
            return;
        }

        if (appContext == null) {
            Log.e(TAG, "Android Context cannot be null");
            return;
        }

        if (sdkConfig == null) {
            // Without an explicit config, one is derived from the application context.
            sdkConfig = SdkConfigFactory.create(appContext.getApplicationContext());
        }

        if (sdkConfig.isValid()) {
            LogConfig logConfig = new LogConfig();
            // An unknown level name makes valueOf throw; the level then falls back to NONE.
            try {
                logConfig.logLevel = MapUtils.getString(settings, "logLevel") != null ? LogConfig.Level.valueOf(MapUtils.getString(settings, "logLevel")) : LogConfig.Level.NONE;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unknown logLevel, using NONE");
                logConfig.logLevel = LogConfig.Level.NONE;
            }
            logConfig.verbose = false;

            sdk = new SdkContext(sdkConfig, logConfig);

            final GatewayConfig gatewayConfig = new GatewayConfig(customerKey);
            gatewayConfig.gatewayUrl = MapUtils.getString(settings, "gatewayUrl");

            if (settings != null && settings.get("heartbeatInterval") != null) {
                // Expects an Integer value; when the key is absent, the GatewayConfig default
                // interval stays.
                gatewayConfig.heartbeatInterval = (int) settings.get("heartbeatInterval");
            }

            client = new AnalyticsClient(gatewayConfig, sdk, "4.0.47");

            try {
                // Announces the new client; a failure here is printed and leaves the client in
                // place.
                SdkEventRelay.getInstance(appContext).publish(
                        SdkEventRelay.EventType.VIDEO_EVENTS_SDK_INIT,
                        client);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static void init(Context appContext, String customerKey) {
        Log.d(TAG, "init: ");
        // Passes the settings merged from earlier calls as this call's settings; on the first call
        // these are null.
        initWithSettings(appContext, customerKey, defaultSettings);
    }

    public static void initWithSettings(Context appContext, String customerKey, Map<String, Object> settings) {
        Log.d(TAG, "init: ");
        initInternal(appContext, customerKey, settings, null);
    }

    /**
     * All work is queued, so the client exists only for tasks submitted after this one. Settings
     * are merged into defaultSettings even when a client already exists, and the lifecycle
     * listener is replaced on every call.
     */
    public static void initInternal(final Context context, final String customerKey, final Map<String, Object> settings, final SdkConfig sdkConfig) {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    Log.d(getTag(), "init: ");

                    if (trackedAnalytics == null) {
                        // release sets the list to null, so it is recreated here to allow a second
                        // init.
                        trackedAnalytics = new CopyOnWriteArrayList<>();
                    }

                    defaultSettings = MapUtils.mergeMaps(defaultSettings, settings);
                    initClient(context, customerKey, settings, sdkConfig);

                    // Events only arrive after register has hooked the tracker into the
                    // Application; this call sets only the listener.
                    ActivityLifecycleTracker.getInstance().setListener(new ActivityLifecycleTracker.AppStateListener() {
                        @Override
                        public void onAppForeground() {
                            synchronized (getLock()) {
                                for (BaseAnalytics analytics : trackedAnalytics) {
                                    analytics.reportPlayerEvent(PlayerEvent.FOREGROUND.getValue());
                                }
                            }
                        }

                        @Override
                        public void onAppBackground() {
                            synchronized (getLock()) {
                                for (BaseAnalytics analytics : trackedAnalytics) {
                                    analytics.reportPlayerEvent(PlayerEvent.BACKGROUND.getValue());
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Queued like every other step, so tasks already submitted run first. It does nothing unless a
     * client is initialized.
     */
    public static void release() {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    if(client == null || !client.isInitialized()) {
                        Log.e(getTag(), "release() : ConvivaVideoAnalytics not yet configured");
                        return;
                    }

                    ActivityLifecycleTracker.getInstance().clearListener();

                    for(BaseAnalytics analytics : trackedAnalytics) {
                        // A released object may call trackerListener, which removes it from the
                        // list; the loop still walks its original snapshot.
                        analytics.release();
                    }

                    try {
                        client.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sdk.cleanup();
                    if (defaultSettings != null) {
                        defaultSettings.clear();
                    }
                    defaultSettings = null;
                    // Clearing client makes later tasks log "not yet configured" and lets
                    // initClient build a new one.
                    client = null;
                    trackedAnalytics.clear();
                    trackedAnalytics = null;

                    trackerListener = null;

                    try {
                        // Uses the class monitor that runOnExecutor holds, so a concurrent submit
                        // never sees the field half-changed. This task is itself running on the
                        // executor, and shutdown lets it finish.
                        synchronized (AnalyticsHub.class) {
                            executor.shutdown();
                            executor = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void reportAppForegrounded() {
        reportAppEvent("App.Foregrounded", null);
    }

    public static void reportAppBackgrounded() {
        reportAppEvent("App.Backgrounded", null);
    }

    /**
     * Creates the executor and tracker listener when they are missing. It drops the task when the
     * executor is shut down but not yet nulled. Any exception during submit is printed and the
     * task is lost.
     */
    private static synchronized void runOnExecutor(Runnable runnable) {
        try {
            if (executor != null && executor.isShutdown()) {
                return;
            }

            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("ConvivaAnalytics"));
            }

            if(trackerListener == null) {
                trackerListener = new BaseAnalytics.TrackerListener() {
                    @Override
                    public void onTrackerReleased(BaseAnalytics tracker) {
                        synchronized (getLock()) {
                            // Releases reported before init, or after teardown, leave the list
                            // untouched.
                            if(client == null || !client.isInitialized()) {
                                Log.e(getTag(), "release() : ConvivaVideoAnalytics not yet configured");
                                return;
                            }
                            trackedAnalytics.remove(tracker);
                        }
                    }
                };
            }

            if (executor != null && !executor.isShutdown()) {
                executor.submit(runnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  Reports an app-wide event through the client.
     */
    public static void reportAppEvent(final String eventName, final Map<String, Object> attributes) {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    if(client == null || !client.isInitialized()) {
                        Log.e(getTag(), "reportAppEvent() : ConvivaVideoAnalytics not yet configured");
                        return;
                    }

                    try {
                        client.sendEvent(-2, eventName, attributes);
                    } catch (SdkException e) {}
                }
            }
        });
    }

    /**
     * Counts started activities minus stopped ones: the first start reports foreground and the
     * stop that brings the count back to zero reports background. For example, A starts (1,
     * foreground), B starts (2), A stops (1), B stops (0, background). Notifications are queued on
     * the hub's executor, so the listener runs there rather than on the calling thread.
     */
    public static final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        public interface AppStateListener {
            void onAppForeground();
            void onAppBackground();
        }

        private AppStateListener listener;

        private static ActivityLifecycleTracker instance;

        private int activityCount = 0;

        private ActivityLifecycleTracker() { }

        /**
         * Lazily creates the single instance under the class lock.
         */
        public static synchronized ActivityLifecycleTracker getInstance() {
            if(AnalyticsHub.ActivityLifecycleTracker.instance == null) {
                AnalyticsHub.ActivityLifecycleTracker.instance = new AnalyticsHub.ActivityLifecycleTracker();
            }

            return AnalyticsHub.ActivityLifecycleTracker.instance;
        }

        private void notifyForeground() {
            if(listener != null) {
                listener.onAppForeground();
            }
        }

        private void notifyBackground() {
            if(listener != null) {
                listener.onAppBackground();
            }
        }

        public void register(Context context) {
            try {
                // Registers only when the given context is itself an Application; any other
                // context is silently ignored.
                if (context instanceof Application) {
                    final Application application = (Application) context.getApplicationContext();
                    application.registerActivityLifecycleCallbacks(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void clearListener() {
            listener = null;
        }

        public void setListener(AppStateListener listener) {
            this.listener = listener;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) {
            if(++activityCount == 1) {
                runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        notifyForeground();
                    }
                });
            }
        }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) {
            if(--activityCount == 0) {
                runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        notifyBackground();
                    }
                });
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    }
}
