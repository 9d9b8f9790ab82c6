package com.ixletor.vstb7.http

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.http.internal.sse.OkHttpServerSentEventSource

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 *  HttpServerSentEventClient with enqueue in distinct thread.
 *
 *  @param connectionTimeout connection timeout in s.
 *  @param readTimeout read timeout in min.
 *  @param sseSourceUrl url to which client has to connect.
 */
class HttpServerSentEventClient(
    connectionTimeout: Long = 10,
    readTimeout: Long = 120,
    sseSourceUrl: String
) {

    private val httpClient: OkHttpClient
    private val httpRequest: Request
    /**
     * SupervisorJob stops one failed enqueue from cancelling the scope, so later enqueues can
     * still launch. All work runs on Dispatchers.IO.
     */
    private var internalCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The source that the last enqueue created, which release cancels.
     */
    private var eventSource: OkHttpServerSentEventSource? = null

    companion object {
        const val HTTP_REQUEST_HEADER_ACCEPT = "Accept"
        const val HTTP_REQUEST_HEADER_ACCEPT_RESPONSE_MIME_TYPE = "application/json; q=0.5"
        const val HTTP_REQUEST_HEADER_ACCEPT_RESPONSE_EVENT_TYPE = "text/event-stream"
    }

    init {
        // The connect timeout is in seconds and the read timeout in minutes. By default a quiet
        // stream may stay open for 120 minutes without data.
        httpClient = OkHttpClient
            .Builder()
            .connectTimeout(connectionTimeout,TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.MINUTES).build()

        // header() sets the first Accept value and addHeader() appends a second, so the request
        // accepts both JSON at q=0.5 and text/event-stream.
        httpRequest = Request.Builder()
                .url(sseSourceUrl)
                .header(HTTP_REQUEST_HEADER_ACCEPT, HTTP_REQUEST_HEADER_ACCEPT_RESPONSE_MIME_TYPE)
                .addHeader(HTTP_REQUEST_HEADER_ACCEPT, HTTP_REQUEST_HEADER_ACCEPT_RESPONSE_EVENT_TYPE)
                .build()
    }
    /**
     *  Create a [com.ixletor.vstb7.http.internal.sse.OkHttpServerSentEventSource] and queue a notification
     *  when  an sse data is received.
     *
     *  @param sseDataHandler which gets invoked when data is received.
     */
    fun enqueue(sseDataHandler: (Result<String, String>) -> Unit) {
        // Each call launches a new source on its own coroutine. Earlier connections are neither
        // reused nor cancelled.
        internalCoroutineScope.launch {
            // Every source is built from the same client and request, so each enqueue connects to
            // the same URL.
            with(OkHttpServerSentEventSource(httpClient, httpRequest)) {
                create {
                    // A failed result releases the source before it is handed on
                    if (it is Result.Failure) {
                        release()
                    }
                    sseDataHandler.invoke(it)
                }
                eventSource = this
            }
        }
    }

    /**
     * Closes the connection that the last enqueue opened; its handler then gets a failure.
     */
    fun release() {
        eventSource?.release()
    }
}
