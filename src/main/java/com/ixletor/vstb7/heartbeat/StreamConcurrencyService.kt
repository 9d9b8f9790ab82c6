package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error

/**
 * A service interface that adds and removes stream consumption for VSTB 7 Stream Service.
 */
interface StreamConcurrencyService {

    /**
     * Adds stream consumption.
     * @param    deviceId   The device id whose stream is added.
     */
    suspend fun putStream(
        deviceId: String,
        contentId: String?= null,
        catalogType: String?= null,
        primaryContentId: String?= null,
        heartbeatToken: String?= null): Result<Unit, Error>

    /**
     * Removes stream consumption.
     * @param    streamId   The string of given stream id.
     */
    suspend fun deleteStream(streamId: String): Result<Unit, Error>

}
