/*
 * Provides a process-wide FoundationFactory and HttpClient, each created lazily on first request
 * and then cached. The factory is Android-specific when AndroidFoundationFactory.get() and its
 * startup log line succeed, and generic otherwise. The shared client is built from that factory's
 * builder, using the configuration held in the companion. configureHttpClient must therefore run
 * before the first defaultPlatformHttpClient() call, because later changes never reach the client
 * already built.
 */
package com.ixletor.vstb7

import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.internal.RetryInterceptor
import com.ixletor.vstb7.internal.AndroidFoundationFactory
import com.ixletor.vstb7.internal.GenericFoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.store.KeyValueStore
import java.util.concurrent.TimeUnit

abstract class FoundationFactory {
    abstract fun httpClientBuilder(): HttpClient.Builder
    abstract fun keyValueStoreFor(storeName: String, platformContext: Any? = null): KeyValueStore
    abstract fun loggerWith(configure: Logger.Builder.() -> Logger.Builder): Logger

    companion object {
        private val defaultPlatformFactory by lazy { createDefaultPlatformFactory() }
        private val defaultPlatformHttpClient by lazy { createDefaultPlatformHttpClient() }

        /**
         * Starts from the same defaults as HttpClientConfiguration.Builder; configureHttpClient
         * replaces it whole, and it is read only when the shared client is first built.
         */
        private var httpClientConfig = HttpClientConfiguration(
            DEFAULT_TIMEOUT_SECONDS,
            DEFAULT_TIMEOUT_SECONDS,
            null,
            TURN_ON_RETRY_ON_FAILURE,
            MAX_NETWORK_FAILURE_RETRY_COUNT,
            BASE_NETWORK_FAILURE_RETRY_DELAY_MILLISECONDS,
            emptyList()
        )

        @JvmStatic
        fun configureHttpClient(httpClientConfig: HttpClientConfiguration) {
            this.httpClientConfig = httpClientConfig
        }

        @JvmStatic
        fun defaultPlatformFactory(): FoundationFactory {
            return defaultPlatformFactory
        }

        @JvmStatic
        fun defaultPlatformHttpClient(): HttpClient {
            return defaultPlatformHttpClient
        }

        private fun createDefaultPlatformFactory(): FoundationFactory {
            // A RuntimeException from getting the Android factory or from writing the init log
            // line falls back to the generic factory.
            return try {
                AndroidFoundationFactory.get().apply {
                    loggerWith { tag("FL") }.info { "FOUNDATION-INIT" }
                }
            } catch (e: RuntimeException) {
                GenericFoundationFactory()
            }
        }

        private fun createDefaultPlatformHttpClient(): HttpClient {
            val userAgent = getUserAgent()

            // A null timeout in the configuration falls back to 30 seconds.
            val builder = defaultPlatformFactory().httpClientBuilder()
                .connectTimeout(httpClientConfig.connectionTimeout ?: DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(httpClientConfig.readTimeout ?: DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .userAgent(userAgent)

            with (builder) {
                // Application interceptors are added in list order, ahead of the retry
                // interceptor; a null list adds none.
                httpClientConfig.applicationInterceptors?.forEach { addInterceptor(it) }
                // Compared against true, so a null setting leaves retry off; for example, a
                // configuration constructed with retryOnNetworkFailure = null gets no
                // RetryInterceptor.
                if (httpClientConfig.retryOnNetworkFailure == TURN_ON_RETRY_ON_FAILURE) {
                    val retryInterceptor = RetryInterceptor(
                        httpClientConfig.maxNetworkFailureRetryCount ?: MAX_NETWORK_FAILURE_RETRY_COUNT,
                        httpClientConfig.baseNetworkFailureRetryDelayMs ?: BASE_NETWORK_FAILURE_RETRY_DELAY_MILLISECONDS
                    )

                    addInterceptor(retryInterceptor)
                }

                return build()
            }
        }

        private fun getUserAgent(): String? {
            // An explicit user agent wins; otherwise the http.agent system property is used, which
            // can be null.
            return if (this.httpClientConfig.userAgent != null) {
                this.httpClientConfig.userAgent
            } else {
                defaultUserAgent()
            }
        }

        private fun defaultUserAgent(): String? {
            return System.getProperty(HTTP_AGENT)
        }
    }
}
