/*
 * Handles the result of a playback rate change and acts only on failure, by logging the status and
 * reporting its code and message to listener, or a fixed text when none is given.
 */
package com.ixletor.vstb7.cast.internal

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.ixletor.vstb7.error.Error

internal class SetPlaybackRateResultCallback(private val adapter: CastPlayerAdapter) : ResultCallback<Result> {
    override fun onResult(result: Result) {
        (result as RemoteMediaClient.MediaChannelResult).run {
            if (!status.isSuccess) {
                adapter.logRemoteMediaClientCallStatus(this)
                val e = Error.create(status.statusCode, status.statusMessage ?: "setPlaybackRate call failed")
                adapter.listener.onError(e)
            }
        }
    }
}
