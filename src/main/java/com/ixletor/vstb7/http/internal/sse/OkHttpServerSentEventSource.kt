package com.ixletor.vstb7.http.internal.sse

import com.ixletor.vstb7.async.Result
import okhttp3.sse.a_2
import okhttp3.sse.d_2
import okhttp3.a0_2
import okhttp3.c0_2

class OkHttpServerSentEventSource(private val httpClient: a0_2,
                                  private val httpRequest: c0_2) {

    private lateinit var eventSource: a_2

    fun create(sseDataHandler: (Result<String, String>) -> Unit) {
        val eventSourceListener = OkHttpServerSentEventSourceListener(sseDataHandler)

        // eventSource is set only here.
        eventSource = d_2.b(httpClient).a(httpRequest, eventSourceListener)
    }

    /**
     * Call create() first, or the unset lateinit eventSource throws here.
     */
    fun release() {
        eventSource.cancel()
    }
}
