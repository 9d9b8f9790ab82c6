/*
 * Holds the HTTP client settings that FoundationFactory reads when it builds its shared client.
 * Every constructor field is nullable, and the factory substitutes its own defaults for nulls. The
 * Builder starts from those same defaults, and every field's type except userAgent keeps it from
 * being null. Each setter returns the same Builder so calls chain, and build() copies the current
 * values into a new configuration.
 */
package com.ixletor.vstb7

import okhttp3.Interceptor

class HttpClientConfiguration(
    val connectionTimeout: Long?,
    val readTimeout: Long?,
    val userAgent: String?,
    val retryOnNetworkFailure: Boolean?,
    val maxNetworkFailureRetryCount: Int?,
    val baseNetworkFailureRetryDelayMs: Long?,
    val applicationInterceptors: List<Interceptor>?
) {
    /**
     * Setters may be called repeatedly, and the last value set wins; build() can be called more
     * than once, giving independent configurations.
     */
    class Builder {
        private var connectionTimeout: Long = DEFAULT_TIMEOUT_SECONDS
        private var readTimeout: Long = DEFAULT_TIMEOUT_SECONDS
        /**
         * Left null, the factory falls back to the http.agent system property.
         */
        private var userAgent: String? = null
        private var retryOnNetworkFailure: Boolean = TURN_ON_RETRY_ON_FAILURE
        private var maxNetworkFailureRetryCount: Int = MAX_NETWORK_FAILURE_RETRY_COUNT
        private var baseNetworkFailureRetryDelayMs: Long = BASE_NETWORK_FAILURE_RETRY_DELAY_MILLISECONDS
        private var applicationInterceptors: List<Interceptor> = emptyList<Interceptor>()

        fun applicationInterceptors(applicationInterceptorList: List<Interceptor>): HttpClientConfiguration.Builder {
            // Copied so that later changes to the caller's list do not alter this builder or the
            // configurations built from it.
            this.applicationInterceptors = applicationInterceptorList.toList()
            return this
        }

        /**
         * In milliseconds; passed as the second RetryInterceptor argument when retry is on.
         */
        fun baseNetworkFailureRetryDelayMs(baseNetworkFailureRetryDelayMs: Long): HttpClientConfiguration.Builder {
            this.baseNetworkFailureRetryDelayMs = baseNetworkFailureRetryDelayMs
            return this
        }

        fun build(): HttpClientConfiguration {
            return HttpClientConfiguration(
                this.connectionTimeout,
                this.readTimeout,
                this.userAgent,
                this.retryOnNetworkFailure,
                this.maxNetworkFailureRetryCount,
                this.baseNetworkFailureRetryDelayMs,
                this.applicationInterceptors
            )
        }

        fun connectionTimeout(connectionTimeout: Long): HttpClientConfiguration.Builder {
            this.connectionTimeout = connectionTimeout
            return this
        }

        fun maxNetworkConnectionFailureRetryCount(maxNetworkFailureRetryCount: Int): HttpClientConfiguration.Builder {
            this.maxNetworkFailureRetryCount = maxNetworkFailureRetryCount
            return this
        }

        fun readTimeout(readTimeout: Long): HttpClientConfiguration.Builder {
            this.readTimeout = readTimeout
            return this
        }

        /**
         * False stops the factory from adding a RetryInterceptor, so the retry count and delay are
         * then ignored.
         */
        fun retryOnNetworkFailure(retryOnNetworkFailure: Boolean): HttpClientConfiguration.Builder {
            this.retryOnNetworkFailure = retryOnNetworkFailure
            return this
        }

        fun userAgent(userAgent: String): HttpClientConfiguration.Builder {
            this.userAgent = userAgent
            return this
        }
    }
}
