/*
 * Adapts an OkHttpClient to the library's HttpClient. Every callWith overload fills an
 * OkHttpRequestAdapter builder, makes an OkHttp call from its internal request, and wraps it with
 * the response type in an OkHttpCallAdapter. The timeout getters read straight from the wrapped
 * client. The nested builder wraps an OkHttpClient.Builder; when created, it makes sure a logging
 * interceptor is present and, outside unit tests, a disk cache for responses. newBuilder starts
 * from the current client's settings, so a client derived from it keeps everything already
 * configured.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpLogLevel
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.buildWith
import com.ixletor.vstb7.http.isRunningHTTPClientUnitTests
import com.ixletor.vstb7.util.computeDiskCacheDir
import com.ixletor.vstb7.util.getApplicationContext
import com.ixletor.vstb7.util.getCacheQuota
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import okhttp3.Call as OkHttpCall
import okhttp3.Request as OkHttpRequest

internal class OkHttpClientAdapter(private val okHttpClient: OkHttpClient) : HttpClient {

    /**
     * The build lambda runs against a fresh builder that serializes bodies as
     * requestSerializationType; the response Type is passed through unchanged for deserialization.
     */
    override fun <ReqBody : Any, ResBody : Any> callWith(
        requestSerializationType: Type,
        responseDeSerializationType: Type,
        build: Request.Builder<ReqBody>.() -> Unit
    ): Call<ReqBody, ResBody> {
        val httpRequestBuilder = OkHttpRequestAdapter.RequestBuilder<ReqBody>(requestSerializationType)
        build.invoke(httpRequestBuilder)
        val httpRequest: OkHttpRequestAdapter<ReqBody> = httpRequestBuilder.build()
        val okHttpCall: OkHttpCall = okHttpClient.newCall(httpRequest.internalRequest)
        return OkHttpCallAdapter(
            okHttpCall,
            httpRequest,
            responseDeSerializationType
        )
    }

    override fun <ReqBody : Any, ResBody : Any> callWith(
        requestSerializationClass: KClass<ReqBody>,
        responseDeSerializationClass: KClass<ResBody>,
        request: Request<ReqBody>
    ): Call<ReqBody, ResBody> {
        val httpRequestBuilder =
            OkHttpRequestAdapter.RequestBuilder<ReqBody>(requestSerializationClass.java)
        // Copies the given request's fields into a new builder, so the resulting call carries its
        // own OkHttp request built from them.
        httpRequestBuilder.buildWith(request)
        val httpRequest: OkHttpRequestAdapter<ReqBody> = httpRequestBuilder.build()
        val okHttpCall: OkHttpCall = okHttpClient.newCall(httpRequest.internalRequest)
        return OkHttpCallAdapter(
            okHttpCall,
            httpRequest,
            responseDeSerializationClass
        )
    }

    override fun <ReqBody : Any, ResBody : Any> callWith(
        requestSerializationClass: KClass<ReqBody>,
        responseDeSerializationClass: KClass<ResBody>,
        build: Request.Builder<ReqBody>.() -> Unit
    ): Call<ReqBody, ResBody> {
        // Converts both classes to Java types and reuses the Type-based overload.
        return callWith(
            requestSerializationClass.java,
            responseDeSerializationClass.java,
            build
        )
    }

    /**
     * OkHttp reports these in milliseconds, with 0 meaning no timeout.
     */
    override val callTimeoutMillis: Int
        get() = okHttpClient.callTimeoutMillis

    override val connectTimeoutMillis: Int
        get() = okHttpClient.connectTimeoutMillis

    override val readTimeoutMillis: Int
        get() = okHttpClient.readTimeoutMillis

    override val writeTimeoutMillis: Int
        get() = okHttpClient.writeTimeoutMillis

    /**
     * Init runs again here but finds the inherited logging interceptor and cache, so neither is
     * replaced.
     */
    override fun newBuilder(): HttpClient.Builder = OkHttpClientBuilder(okHttpClient.newBuilder())

    // HTTP Client Builder
    internal class OkHttpClientBuilder(
        private val okHttpBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
    ) : HttpClient.Builder {

        // Runs for every builder, including those from newBuilder(), which keep the logging
        // interceptor and cache they already carry. Unit tests skip the disk cache because
        // building it needs the application context.
        init {
            // For example, a builder derived from a client logging at BODY stays at BODY, while a
            // fresh builder gets BASIC.
            if (okHttpBuilder.interceptors().none { it is HttpLoggingInterceptor }) {
                setLogLevel(level = HttpLogLevel.BASIC)
            }

            // Builds a client from the current settings only to check whether a cache is already
            // configured.
            if (!isRunningHTTPClientUnitTests() && okHttpBuilder.build().cache == null) {
                computeHttpGetResponseCache()
            }
        }

        // Appended after the logging interceptor added in init, unless setLogLevel runs later and
        // moves logging to the end.
        override fun addInterceptor(interceptor: Interceptor): OkHttpClientBuilder =
            this.apply { okHttpBuilder.addInterceptor(interceptor) }

        override fun callTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder =
            apply { okHttpBuilder.callTimeout(timeout, unit) }

        // Removes the logging interceptor too; the user agent interceptor survives because it is a
        // network interceptor.
        override fun clearInterceptors(): OkHttpClientBuilder =
            this.apply { okHttpBuilder.interceptors().clear() }

        override fun connectTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder =
            apply { okHttpBuilder.connectTimeout(timeout, unit) }

        override fun followRedirects(followRedirects: Boolean): OkHttpClientBuilder =
            apply { okHttpBuilder.followRedirects(followRedirects) }

        override fun readTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder =
            apply { okHttpBuilder.readTimeout(timeout, unit) }

        // Null changes nothing. Each non-null call adds another network interceptor; they run in
        // the order added and each replaces the header, so the last value wins.
        override fun userAgent(userAgent: String?): OkHttpClientBuilder = apply {
            userAgent?.let {
                okHttpBuilder.addNetworkInterceptor { chain ->
                    val originRequest: OkHttpRequest = chain.request()
                    val requestWithUAHeader: OkHttpRequest = originRequest.newBuilder().header("User-Agent", userAgent).build()
                    chain.proceed(requestWithUAHeader)
                }
            }
        }

        override fun writeTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder =
            apply { okHttpBuilder.writeTimeout(timeout, unit) }

        private fun computeHttpGetResponseCache(): OkHttpClientBuilder {
            val httpGetResponseCacheDir: File =
                computeDiskCacheDir(getApplicationContext(), DISK_CACHE_RESPONSE_SUBDIR)
            // A null or non-positive quota, such as 0, yields no Cache, and passing null to
            // okHttpBuilder.cache disables caching.
            val cacheSize: Long? = getApplicationContext().run {
                val cacheQuota: Long? = getCacheQuota(this, httpGetResponseCacheDir)
                cacheQuota?.takeIf { it > 0 }
            }
            val cache = cacheSize?.let { Cache(httpGetResponseCacheDir, it) }
            okHttpBuilder.cache(cache)

            return this
        }

        // Each build creates a new OkHttpClient, so later changes to this builder do not affect
        // clients already built.
        override fun build(): HttpClient = OkHttpClientAdapter(okHttpBuilder.build())

        // Replaces any existing logging interceptor, so calling this again changes the level.
        override fun setLogLevel(level: HttpLogLevel): HttpClient.Builder {
            // Removing by type clears duplicates too; the new interceptor goes to the end of the
            // application interceptor list.
            okHttpBuilder.interceptors().removeAll { it is HttpLoggingInterceptor }
            okHttpBuilder.addInterceptor(HttpLoggingInterceptor().apply {
                this.level = level.toLoggingInterceptorLogLevel()
            })

            return this
        }

        companion object {
            /**
             * Subdirectory of the disk cache directory that holds cached responses.
             */
            const val DISK_CACHE_RESPONSE_SUBDIR = "http_get_response"
        }
    }
}
