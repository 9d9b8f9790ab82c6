/*
 * Handles the result of a load request: on success it sends event 101 and then refreshes the
 * adapter's track cache from the receiver; on failure it only logs the status.
 */
package com.ixletor.vstb7.cast.internal

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback

internal class LoadMediaResultCallback(private val adapter: CastPlayerAdapter) : ResultCallback<Result> {
    override fun onResult(result: Result) {
        (result as RemoteMediaClient.MediaChannelResult).run {
            if (status.isSuccess) {
                adapter.listener.onEvent(101)
                adapter.getAllAvailableTracksFromReceiver()
            } else {
                adapter.logRemoteMediaClientCallStatus(this)
            }
        }
    }
}
