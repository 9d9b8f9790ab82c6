/*
 * Handles the result of a pause request and stays silent on success. On failure it logs the status
 * and passes its code and message, or a fixed fallback text when there is none, to
 * listener.onError.
 */
package com.ixletor.vstb7.cast.internal

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.ixletor.vstb7.error.Error

internal class PauseResultCallback(private val adapter: CastPlayerAdapter) : ResultCallback<Result> {
    override fun onResult(result: Result) {
        val mediaResult = result as RemoteMediaClient.MediaChannelResult
        if (!mediaResult.status.isSuccess) {
            adapter.logRemoteMediaClientCallStatus(mediaResult)
            adapter.listener.onError(Error.create(mediaResult.status.statusCode, mediaResult.status.statusMessage ?: "pause call failed"))
        }
    }
}
