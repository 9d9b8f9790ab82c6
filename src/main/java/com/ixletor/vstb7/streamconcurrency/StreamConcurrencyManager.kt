package com.ixletor.vstb7.streamconcurrency

import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.player.ComposablePlayer

/**
 * The main interface class for the library. Internally, this class would coordinate with
 * the [StreamConcurrencyService] and implement synchronization of concurrency events if enabled
 * upon player instrumentation and even subscription to streams based on the provided configuration
 * variables.
 */
interface StreamConcurrencyManager {
    /**
     *  The configuration instance to be used by an instance of [StreamConcurrencyManager]
     */
    val streamConcurrencyConfiguration: StreamConcurrencyConfiguration

    /**
     * The heartbeat token that determines who is the owner of the stream
     */
    val heartbeatToken: String?

    /**
     * The player which is being instrumented for stream concurrency tracking.
     */
    val player: ComposablePlayer
    /**
     * The platform authorizer used for generating an authorization token
     */
    val platformAuthorizer: PlatformAuthorizer

    /**
     * These are the configuration variables used by the [StreamConcurrencyManager] on how to initialize
     * it's default behavior.
     *
     * @property streamConcurrencyEndPointURL The base url for reaching the stream concurrency server
     * @property platformClient The [PlatformClient] instance which to instrument tracking with
     * @property streamConcurrencySyncIntervalMs The frequency where heartbeat-stream requests are issued
     * @property streamConcurrencyMaxAllowedFailures The maximum number of subsequent failures allowed for PUT-ing a given [PlatformClient]
     * @property reserveStreamOnPlayerLoad Flag that determines whether a reserve-stream is immediately sent when loading an asset on this player
     */
    data class StreamConcurrencyConfiguration(
        val streamConcurrencyEndPointURL: String,
        val platformClient: PlatformClient,
        val streamConcurrencySyncIntervalMs: Long = DEFAULT_STREAM_SYNC_INTERVAL_MILLIS,
        val streamConcurrencyMaxAllowedFailures: Int = DEFAULT_STREAM_MAX_ALLOWED_FAILURES,
        val reserveStreamOnPlayerLoad: Boolean = false
    )
}
