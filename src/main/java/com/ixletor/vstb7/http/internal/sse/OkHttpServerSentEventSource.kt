/*
 * Opens an OkHttp server-sent event stream for one fixed request and routes its events and
 * failures to a caller's handler through the listener.
 */
package com.ixletor.vstb7.http.internal.sse

import com.ixletor.vstb7.async.Result
import okhttp3.sse.EventSource
import okhttp3.sse.EventSources
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpServerSentEventSource(private val httpClient: OkHttpClient,
                                  private val httpRequest: Request) {

    private lateinit var eventSource: EventSource

    fun create(sseDataHandler: (Result<String, String>) -> Unit) {
        val eventSourceListener = OkHttpServerSentEventSourceListener(sseDataHandler)

        eventSource = EventSources.createFactory(httpClient).newEventSource(httpRequest, eventSourceListener)
    }

    /**
     * create must run first; otherwise reading the lateinit field throws.
     */
    fun release() {
        eventSource.cancel()
    }
}
