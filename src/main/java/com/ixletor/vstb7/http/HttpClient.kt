/*
 * Defines an HTTP client that also acts as a Call.Factory, set up through a fluent Builder. Every
 * Builder setter returns the builder for chaining, and build produces the client. The client
 * reports its timeouts back as Int milliseconds.
 */
package com.ixletor.vstb7.http

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor

interface HttpClient : Call.Factory {

    fun newBuilder(): Builder

    interface Builder {

        companion object {
            /**
             * The header name under which the user agent value is sent.
             */
            const val USER_AGENT = "User-Agent"
        }

        fun followRedirects(followRedirects: Boolean): Builder
        fun connectTimeout(timeout: Long, unit: TimeUnit): Builder
        fun callTimeout(timeout: Long, unit: TimeUnit): Builder
        fun readTimeout(timeout: Long, unit: TimeUnit): Builder
        fun writeTimeout(timeout: Long, unit: TimeUnit): Builder
        fun userAgent(userAgent: String?): Builder
        fun clearInterceptors(): Builder
        fun addInterceptor(interceptor: Interceptor): Builder

        fun setLogLevel(level: HttpLogLevel): Builder

        fun build(): HttpClient
    }

    /**
     * The Builder takes each timeout as a Long plus a TimeUnit, but the client reports them only
     * as Int milliseconds.
     */
    val connectTimeoutMillis: Int
    val callTimeoutMillis: Int
    val readTimeoutMillis: Int
    val writeTimeoutMillis: Int
}
