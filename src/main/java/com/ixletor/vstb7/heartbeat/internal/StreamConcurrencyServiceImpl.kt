/*
 * Registers and removes a device's stream at a concurrency endpoint. Each method builds an HTTP
 * call with the heartbeat client's builder and wraps it in AuthorizedHttpCall with the platform
 * authorizer. It then suspends until the call completes and reduces the data-less response to a
 * Result of Unit or Error.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.StreamConcurrencyService
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.resolveServiceNoDataResult

private const val HEARTBEAT_TOKEN_HEADER_KEY = "X-Heartbeat"

internal class StreamConcurrencyServiceImpl(
    private val streamConcurrencyEndPointURL: String,
    private val platformAuthorizer: PlatformAuthorizer,
    private val logger: Logger
) : StreamConcurrencyService {

    override suspend fun putStream(
      deviceId: String,
      contentId: String?,
      catalogType: String?,
      primaryContentId: String?,
      heartBeatToken: String?
    ): Result<Unit, Error> {
        val request = StreamConcurrencyRequest(deviceId, contentId, catalogType, primaryContentId)
        val headers = LinkedHashMap<String, String>()

        // The heartbeat header is sent only when a token is supplied; with a null token the
        // request goes out without it.
        if (heartBeatToken != null) {
            headers[HEARTBEAT_TOKEN_HEADER_KEY] = heartBeatToken
        }

        val httpClient = defaultHeartbeatHttpClient
        val call = AuthorizedHttpCall(
            platformAuthorizer,
            httpClient,
            StreamConcurrencyRequest::class.java,
            NoDataResponse::class.java,
            httpClient.callWith<StreamConcurrencyRequest, NoDataResponse>(StreamConcurrencyRequest::class.java, NoDataResponse::class.java) {
                url(streamConcurrencyEndPointURL)
                // The create path is appended to the configured endpoint URL, and the full request
                // body is sent with PUT.
                pathSegment("user/stream/create")
                headers(headers)
                put(request)
            }
        )

        return call.awaitPlatformResult().resolveServiceNoDataResult()
    }

    override suspend fun deleteStream(deviceId: String): Result<Unit, Error> {
        val httpClient = defaultHeartbeatHttpClient
        val call =
            AuthorizedHttpCall(
                platformAuthorizer,
                httpClient,
                StreamConcurrencyRequest::class.java,
                NoDataResponse::class.java,
                httpClient.callWith<StreamConcurrencyRequest, NoDataResponse>(StreamConcurrencyRequest::class.java, NoDataResponse::class.java) {
                    url(streamConcurrencyEndPointURL)
                    // The device id goes into the path. It also goes into the DELETE body, through
                    // a request built from deviceId alone whose other fields take their defaults.
                    pathSegment("user/stream/delete/${deviceId}")
                    delete(StreamConcurrencyRequest(deviceId))
                }
            )

        return call.awaitPlatformResult().resolveServiceNoDataResult()
    }
}
