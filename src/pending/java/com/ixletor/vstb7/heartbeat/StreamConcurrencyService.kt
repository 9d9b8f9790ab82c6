package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error

/**
 * A service interface that adds and removes stream consumption for VSTB 7 Stream Service.
 */
interface StreamConcurrencyService {

    /**
     * Adds stream consumption.
     * @param    streamId   The string of given stream id.
     */
    suspend fun putStream(
        streamId: String,
        contentId: String?= null,
        deviceId: String?= null,
        sessionId: String?= null,
        token: String?= null): Result<Unit, Error>

    /**
     * Removes stream consumption.
     * @param    streamId   The string of given stream id.
     */
    suspend fun deleteStream(streamId: String): Result<Unit, Error>

}
