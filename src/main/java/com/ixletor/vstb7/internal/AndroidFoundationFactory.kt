/*
 * Provides the Android implementations behind FoundationFactory: loggers built from
 * AndroidLogger's builder, key-value stores from AndroidKeyValueStore, and one shared
 * OkHttp-backed HTTP client builder.
 */
package com.ixletor.vstb7.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.internal.OkHttpClientAdapter
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.logging.internal.AndroidLogger
import com.ixletor.vstb7.store.KeyValueStore
import com.ixletor.vstb7.store.internal.AndroidKeyValueStore

open class AndroidFoundationFactory: FoundationFactory() {
    /**
     * Created once per factory, so every httpClientBuilder() call returns the same builder
     * instance.
     */
    private val httpClientBuilder: HttpClient.Builder by lazy {
        OkHttpClientAdapter.OkHttpClientBuilder()
    }
    companion object {
        /**
         * Single lazily created instance handed out by get().
         */
        private val androidFoundationFactory: AndroidFoundationFactory by lazy { AndroidFoundationFactory() }

        @JvmStatic
        fun get() = androidFoundationFactory
    }

    override fun loggerWith(logBuilderBlock: Logger.Builder.() -> Logger.Builder): Logger
            = logBuilderBlock.invoke(AndroidLogger.AndroidBuilder()).build()

    override fun httpClientBuilder(): HttpClient.Builder {
        return httpClientBuilder
    }

    /**
     * The arguments are passed in swapped order, with the platform context first.
     */
    override fun keyValueStoreFor(storeName: String, platformContext: Any?): KeyValueStore {
        return AndroidKeyValueStore.keyValueStoreFor(platformContext, storeName)
    }
}
