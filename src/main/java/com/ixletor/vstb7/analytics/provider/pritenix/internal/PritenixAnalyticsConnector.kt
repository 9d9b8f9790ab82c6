/*
 * Starts the Pritenix SDK from a PritenixConfiguration, with verbose logging and the configured
 * API URL, and then completes the caller's callback. The callback gets true right after init
 * returns. An AtomicBoolean, shared with the SDK event watcher, lets the callback complete only
 * once. The watcher logs init events and maps error events to an Error.
 */
package com.ixletor.vstb7.analytics.provider.pritenix.internal

import adapter.Config
import adapter.Pritenix
import adapter.SdkEvent
import com.ixletor.vstb7.analytics.config.analyticsLogger
import com.ixletor.vstb7.analytics.provider.pritenix.PritenixConfiguration
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import logging.LogLevel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Utility for connecting with Pritenix analytics service.
 */
internal class PritenixAnalyticsConnector {

    @SuppressWarnings("All")
    fun connect(
        config: PritenixConfiguration,
        callback: Callback<Boolean, Error>,
    ) {

        val builder = Config.Builder(config.id)
        builder.setLogLevel(LogLevel.VERBOSE)
        builder.setApiUrl(config.url)
        Pritenix.init(builder.build())
        val completed = AtomicBoolean(false)
        // Success is reported without waiting for an SdkInit event, so the caller proceeds as soon
        // as init returns.
        if (completed.compareAndSet(false, true)) callback.complete(true,null)

        // SdkInit events are only logged at debug level and do not drive the callback.
        Pritenix.getEvents().watch { sdkEvent ->
            when (sdkEvent) {
                is SdkEvent.SdkInit -> {
                    analyticsLogger.debug { "sdkEvents: $sdkEvent" }
                }

                is SdkEvent.SdkError -> sdkEvent.exception.message?.let {
                    // Reached only when the exception has a message. The callback completes once, so
                    // an error after the success above does not reach it.
                    if (completed.compareAndSet(false, true)) callback.complete(
                        null,
                        Error.create(
                            16779269,
                            it,
                            Exception(sdkEvent.exception)
                        )
                    )
                }
            }
        }

    }
}
