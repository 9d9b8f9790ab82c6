/*
 * Relays process-wide lifecycle events from ProcessLifecycleOwner to the registered
 * AppLifecycleEventCallback subscribers. On first use, the singleton adds itself as an observer
 * from a coroutine on the main thread. onStateChanged then maps resume, pause, start and stop to
 * the matching callback method on each subscriber and ignores other events. Subscribers stay in a
 * shared set from register until unregister.
 */
package com.ixletor.vstb7.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixletor.vstb7.internal.FoundationInternals
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Singleton class for App Process Level LifecycleObserver
 */
internal object AppProcessLifecycleObserver : LifecycleEventObserver {

    /**
     * Because this is a set, registering the same callback twice still delivers each event to it
     * only once.
     */
    private val appLifeCycleEventCallbacks = mutableSetOf<AppLifecycleEventCallback>()

    init {
        // Observers must be added on the main thread
        MainScope().launch {
            // The observer is added only when this coroutine runs on the main dispatcher, not
            // during init itself.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppProcessLifecycleObserver)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // App Resumed
                FoundationInternals.logger.info { "onAppResumed" }
                // The loop iterates over a copy, so a callback can register or unregister
                // subscribers during dispatch without disturbing it.
                appLifeCycleEventCallbacks.toSet().forEach { it.onAppResumed() }
            }
            Lifecycle.Event.ON_PAUSE -> {
                // App Paused
                FoundationInternals.logger.info { "onAppPaused" }
                appLifeCycleEventCallbacks.toSet().forEach { it.onAppPaused() }
            }
            Lifecycle.Event.ON_START -> {
                // App Foreground
                FoundationInternals.logger.info { "onAppForeground" }
                appLifeCycleEventCallbacks.toSet().forEach { it.onAppForeground() }
            }
            Lifecycle.Event.ON_STOP -> {
                // App Background
                FoundationInternals.logger.info { "onAppBackground" }
                appLifeCycleEventCallbacks.toSet().forEach { it.onAppBackground() }
            }

            else -> {
                /*nothing to handle*/
            }
        }
    }

    /**
     * Register the Subscriber for App Lifecycle Events
     */
    fun registerAppLifecycleEventCallback(callback: AppLifecycleEventCallback) {
        appLifeCycleEventCallbacks.add(callback)
    }

    /**
     * Unregister the Subscriber from App Lifecycle Events
     */
    fun unregisterAppLifecycleEventCallback(callback: AppLifecycleEventCallback) {
        // Removing a callback that was never registered leaves the set unchanged.
        appLifeCycleEventCallbacks.remove(callback)
    }

}
