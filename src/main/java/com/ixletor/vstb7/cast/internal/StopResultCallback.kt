/*
 * Handles the status request that follows a completed stop, so success here means that request
 * succeeded. It logs the status, which writes only failures, and then sends event 101 or reports
 * the error.
 */
package com.ixletor.vstb7.cast.internal

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.ixletor.vstb7.error.Error

internal class StopResultCallback(private val adapter: CastPlayerAdapter) : ResultCallback<Result> {
    override fun onResult(result: Result) {
        val mediaResult = result as RemoteMediaClient.MediaChannelResult
        adapter.logRemoteMediaClientCallStatus(mediaResult)
        if (mediaResult.status.isSuccess) {
            adapter.listener.onEvent(101)
        } else {
            adapter.listener.onError(Error.create(mediaResult.status.statusCode, mediaResult.status.statusMessage ?: "stop call failed"))
        }
    }
}
