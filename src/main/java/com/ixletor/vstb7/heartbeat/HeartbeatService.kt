package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse

/**
 * The heartbeat service which represents the `heartbeat` resource of vstb 7 with methods and models.
 */
interface HeartbeatService {

    /**
     * Compose and execute heartbeat request of vstb 7.
     *
     * @param heartbeatToken                The generated heartbeat token
     *
     * @return                              An async wrapper of [HeartbeatResponse] or [Error]
     */
    suspend fun heartbeat(heartbeatToken: String,
                          timestamp: Long? = null):
            Result<HeartbeatResponse, Error>
}
