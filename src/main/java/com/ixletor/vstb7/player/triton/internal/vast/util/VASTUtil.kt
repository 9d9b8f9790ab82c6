/*
 * Downloads a VAST document over HTTP on a background coroutine and passes either the response
 * body text or an error to the given callback. The function returns at once, and the callback runs
 * later from the coroutine on an IO dispatcher thread.
 */
package com.ixletor.vstb7.player.triton.internal.vast.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.http.callWith
import com.ixletor.vstb7.player.triton.internal.defaultPlayerLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

fun downloadVASTDocument(vastURL: String, callback: Callback<String, Error>) {
    val httpClient = FoundationFactory.defaultPlatformHttpClient()
    // A new scope with a SupervisorJob is built for each call and is not kept, so the caller
    // cannot cancel the download.
    CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
        val result = httpClient.callWith<Unit, String> {
            url(vastURL)
        }.awaitResult()
        when (result) {
            is Result.Success -> {
                callback.complete(result.value, null)
            }
            is Result.Failure -> {
                val message = result.value.message
                defaultPlayerLogger.trace {
                    "VAST document fetch failure result: $message"
                }
                // If the failure has no message, the error is created with an empty string
                // instead.
                callback.complete(null, Error.create(264962, message.orEmpty()))
            }
        }
    }
}
