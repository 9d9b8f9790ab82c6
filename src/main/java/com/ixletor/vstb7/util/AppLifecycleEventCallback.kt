package com.ixletor.vstb7.util

import com.ixletor.vstb7.internal.FoundationInternals

/**
 * Interface to hook on App lifecycle events
 */
interface AppLifecycleEventCallback {
    /**
     * Callback to handle onAppResumed event during [android.app.Activity.onResume]
     * Here the receiver gets notified when the App is in Foreground and getting started
     */
    fun onAppResumed() {
        // The default body only logs at warn level, so implementers may override just the events
        // they need and the rest still leave a trace.
        FoundationInternals.logger.warn { "OnAppResumed" }
    }

    /**
     * Callback to handle onAppPaused event during [android.app.Activity.onPause]
     * Here the receiver gets notified when the App is in Foreground and the user is not intersting in the App
     */
    fun onAppPaused() {
        FoundationInternals.logger.warn { "OnAppPaused" }
    }

    /**
     * Callback to handle onAppForeground event during [android.app.Activity.onStart]
     * Here the receiver gets notified when the App is transitioned from Background to Foreground or getting started
     */
    fun onAppForeground() {
        // For the process lifecycle, ON_START comes before ON_RESUME, so this fires ahead of
        // onAppResumed when the app comes to the foreground.
        FoundationInternals.logger.warn { "OnAppForeground" }
    }

    /**
     * Callback to handle onAppBackground event during [android.app.Activity.onStop]
     * Here the receiver gets notified when the App is in Background
     */
    fun onAppBackground() {
        FoundationInternals.logger.warn { "OnAppBackground" }
    }
}
