/*
 * Turns OkHttp event-source callbacks into Result values for a single handler: each event's data
 * becomes a Success, a failure becomes a Failure carrying a message, and open and close are only
 * logged.
 */
package com.ixletor.vstb7.http.internal.sse

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.http.defaultLogger
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.Response

class OkHttpServerSentEventSourceListener(
    private val sseDataHandler: (Result<String, String>) -> Unit): EventSourceListener() {

    override fun onClosed(eventSource: EventSource) {
        super.onClosed(eventSource)

        defaultLogger.debug { "Connection Closed" }
    }

    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        super.onEvent(eventSource, id, type, data)

        defaultLogger.debug { "On Event Received. Data: $data" }

        sseDataHandler.invoke(Result.Success(data))
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        super.onFailure(eventSource, t, response)

        var errorMsg = t?.message

        // Fall back to the HTTP status of the response, then to a generic message.
        if(errorMsg.isNullOrBlank()) {
            // Example: a 404 response with message "Not Found" gives "Response HTTP status code:
            // 404 - Not Found"; a null response or null message leaves errorMsg null.
            errorMsg = response?.message?.run {
                "Response HTTP status code: ${response.code} - $this"
            }

            // An empty HTTP message still yields non-blank text, so this default applies only when
            // there is no response or no message.
            if(errorMsg.isNullOrBlank()) {
                errorMsg = "Unknown Failure"
            }
        }

        defaultLogger.debug { "On Failure: $errorMsg" }
        defaultLogger.debug { "Event Source request URL: " + eventSource.request().url }

        sseDataHandler.invoke(Result.Failure(errorMsg))
    }

    override fun onOpen(eventSource: EventSource, response: Response) {
        super.onOpen(eventSource, response)

        defaultLogger.debug { "Connection Opened" }
    }
}
