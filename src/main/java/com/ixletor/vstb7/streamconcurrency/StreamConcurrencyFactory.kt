/*
 * The companion object here builds the library's default objects: each manager creator returns a
 * StreamConcurrencyManagerImpl and each service creator returns a StreamConcurrencyServiceImpl,
 * passing the caller's arguments straight to the constructor. Manager and service creation share
 * no state and need no set order. Each creator has a deprecated overload. When a Kotlin call could
 * match either overload, the compiler picks the one that needs no default value filled in.
 */
package com.ixletor.vstb7.streamconcurrency

import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.streamconcurrency.internal.StreamConcurrencyManagerImpl
import com.ixletor.vstb7.streamconcurrency.internal.StreamConcurrencyServiceImpl
import com.ixletor.vstb7.streamconcurrency.internal.streamConcurrencyHttpClient

/**
 * Factory to create default instances of different components of StreamConcurrency Library.
 */
class StreamConcurrencyFactory {
    companion object {
        /**
         * Creates a default instance of [StreamConcurrencyManager]
         */
        @JvmStatic
        fun createStreamConcurrencyManager(
            player: ComposablePlayer,
            platformAuthorizer: PlatformAuthorizer,
            streamConcurrencyConfiguration: StreamConcurrencyManager.StreamConcurrencyConfiguration,
            heartbeatToken: String? = null
        ): StreamConcurrencyManager =
            StreamConcurrencyManagerImpl(player, platformAuthorizer, streamConcurrencyConfiguration, heartbeatToken)

        /**
         * Creates a default instance of [StreamConcurrencyManager]
         */
        @Deprecated("DEAD code - a singleton internal to this library will be used for the http client.")
        @JvmStatic
        fun createStreamConcurrencyManager(
            player: ComposablePlayer,
            platformAuthorizer: PlatformAuthorizer,
            streamConcurrencyConfiguration: StreamConcurrencyManager.StreamConcurrencyConfiguration,
            heartbeatToken: String? = null,
            httpClient: HttpClient = streamConcurrencyHttpClient
        ): StreamConcurrencyManager =
            StreamConcurrencyManagerImpl(player, platformAuthorizer, streamConcurrencyConfiguration, heartbeatToken)

        /**
         * Creates a default instance of [StreamConcurrencyService]
         */
        @JvmStatic
        fun createStreamConcurrencyService(
            streamConcurrencyEndPointURL: String,
            platformAuthorizer: PlatformAuthorizer
        ): StreamConcurrencyService =
            StreamConcurrencyServiceImpl(streamConcurrencyEndPointURL, platformAuthorizer)

        /**
         * Creates a default instance of [StreamConcurrencyService]
         */
        @Deprecated("DEAD code - a singleton internal to this library will be used for the http client.")
        @JvmStatic
        fun createStreamConcurrencyService(
            streamConcurrencyEndPointURL: String,
            platformAuthorizer: PlatformAuthorizer,
            httpClient: HttpClient = streamConcurrencyHttpClient
        ): StreamConcurrencyService =
            StreamConcurrencyServiceImpl(streamConcurrencyEndPointURL, platformAuthorizer)
    }
}
