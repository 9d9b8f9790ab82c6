package com.ixletor.vstb7.streamconcurrency

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.PlatformClient

/**
 * The main interface used to talk to the Stream Concurrency Server. This is a low level service
 * that can be used by the library or outside of the [StreamConcurrencyManager] as well to make
 * direct stream concurrency-related calls.
 */
interface StreamConcurrencyService {
    /**
     * Sends a heartbeat-stream request (a PUT).
     * @param platformClient The [PlatformClient] instance used for authenticating the platform signature headers
     * @param heartbeatToken The owner ID or heartbeat token that uniquely identifies the user session
     *
     * @return A unit coroutine [Result] object which informs of the result of the request
     */
    suspend fun putStream(platformClient: PlatformClient, heartbeatToken: String? = null) : Result<Unit, Error>

    /**
     * Sends a release-stream request (a DELETE)
     * @param platformClient The [PlatformClient] instance used for authenticating the platform signature headers
     *
     * @return A unit coroutine [Result] object which informs of the result of the request
     */
    suspend fun deleteStream(platformClient: PlatformClient) : Result<Unit, Error>

}
