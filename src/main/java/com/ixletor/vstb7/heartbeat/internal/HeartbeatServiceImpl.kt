package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.HeartbeatService
import com.ixletor.vstb7.heartbeat.model.HeartbeatRequest
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types

/**
 * This is the HTTP header name that carries the heartbeat token.
 */
private const val HEARTBEAT_TOKEN_HEADER_KEY = "X-Heartbeat"

/**
 * The heartbeat service of one stream: each heartbeat PUTs a [HeartbeatRequest] for the device and content to
 * the heartbeat endpoint URL, with the current token in the X-Heartbeat header, and returns the
 * [HeartbeatResponse] of the platform's single-data response.
 */
internal class HeartbeatServiceImpl(
    private val contentId: String,
    private val deviceId: String,
    private val heartbeatEndPointUrl: String,
    private val platformAuthorizer: PlatformAuthorizer,
    private val headers: Map<String, String>?,
    private val logger: Logger,
    private val catalogType: String?,
    private val primaryContentId: String?,
) : HeartbeatService {

    override suspend fun heartbeat(heartbeatToken: String, timestamp: Long?): Result<HeartbeatResponse, Error> {
        val request = HeartbeatRequest(deviceId, contentId, timestamp, catalogType, primaryContentId)
        // The caller's headers go first; the token header is always set.
        val requestHeaders = LinkedHashMap<String, String>()
        headers?.let { requestHeaders.putAll(it) }
        requestHeaders[HEARTBEAT_TOKEN_HEADER_KEY] = heartbeatToken

        val responseType = Types.newParameterizedType(SingleDataResponse::class.java, HeartbeatResponse::class.java)
        val httpClient = defaultHeartbeatHttpClient
        val call = AuthorizedHttpCall(
            platformAuthorizer,
            httpClient,
            HeartbeatRequest::class.java,
            responseType,
            httpClient.callWith<HeartbeatRequest, SingleDataResponse<HeartbeatResponse>>(HeartbeatRequest::class.java, responseType) {
                url(heartbeatEndPointUrl)
                headers(requestHeaders)
                put(request)
            }
        )
        logger.trace { "Heartbeat request: $request" }
        return call.awaitPlatformResult().resolveServiceSingleDataResult()
    }
}
