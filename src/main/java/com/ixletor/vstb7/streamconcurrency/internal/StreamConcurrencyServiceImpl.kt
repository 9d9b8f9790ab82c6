/*
 * Registers and removes a client's stream at a remote endpoint. putStream sends a PUT whose body
 * holds the client's id and may carry a heartbeat token header. deleteStream sends a DELETE with
 * the id in the path. Both methods build the raw call from the shared HTTP client, wrap it in
 * AuthorizedHttpCall with the authorizer, suspend until the platform result arrives and map it to
 * a Unit result. Any Exception raised along the way is logged and returned as a failure rather
 * than thrown.
 */
package com.ixletor.vstb7.streamconcurrency.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.resolveServiceNoDataResult
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyService

/**
 * HEARTBEAT_TOKEN_HEADER_KEY is the header used to send the heartbeat token back to the server.
 */
private const val HEARTBEAT_TOKEN_HEADER_KEY = "X-Heartbeat"

/**
 * GENERIC_ERROR_MESSAGE is the message of the ExceptionalError created for a failed call.
 */
private const val GENERIC_ERROR_MESSAGE = "Unknown Error Occurred"

/**
 * Keeps the caught exception as the cause, so the original failure can still be reached from the
 * returned error.
 */
private fun convertExceptiontoPlatformError(exception: Exception): ExceptionalError {
    return Error(4194566, GENERIC_ERROR_MESSAGE, exception)
}

class StreamConcurrencyServiceImpl(
        private val streamConcurrencyEndPointURL: String,
        private val platformAuthorizer: PlatformAuthorizer) : StreamConcurrencyService {

    override suspend fun putStream(
            client: PlatformClient,
            heartbeatToken: String?
    ): Result<Unit, Error> {

        try {

            val signatureHeaders = mutableMapOf<String, String>()

            // The header is added only when a token is given; with null, the PUT is sent without
            // it.
            if (heartbeatToken != null) {
                signatureHeaders[HEARTBEAT_TOKEN_HEADER_KEY] = heartbeatToken
            }

            // The raw call and its body and response types are passed to AuthorizedHttpCall
            // together with the authorizer before awaiting.
            val response =
                    AuthorizedHttpCall(
                            platformAuthorizer,
                            streamConcurrencyHttpClient,
                            ClientID::class.java,
                            NoDataResponse::class.java,
                            streamConcurrencyHttpClient.callWith<ClientID, NoDataResponse>(ClientID::class.java, NoDataResponse::class.java) {
                                this.url(streamConcurrencyEndPointURL)
                                this.pathSegment("user/stream/create")
                                this.headers(signatureHeaders)
                                // The body carries only the client's id, wrapped in ClientID.
                                this.put(ClientID(client.id))
                            }
                    ).awaitPlatformResult()

            return response.resolveServiceNoDataResult()

        } catch (exception: Exception) {
            // Every failure, whether building, sending or resolving, ends here with the same code
            // and message.
            logger.error { exception.toString() }
            return Result.Failure(convertExceptiontoPlatformError(exception))
        }
    }

    override suspend fun deleteStream(client: PlatformClient): Result<Unit, Error> {

        try {

            val response =
                    AuthorizedHttpCall(
                            platformAuthorizer,
                            streamConcurrencyHttpClient,
                            Unit::class.java,
                            NoDataResponse::class.java,
                            streamConcurrencyHttpClient.callWith<Unit, NoDataResponse>(Unit::class.java, NoDataResponse::class.java) {
                                this.url(streamConcurrencyEndPointURL)
                                // The id goes into the path unchanged; for id abc the segment is
                                // user/stream/delete/abc.
                                this.pathSegment("user/stream/delete/${client.id}")
                                // Unit serves as the empty request body and matches the Unit body
                                // type declared above.
                                this.delete(Unit)
                            }
                    ).awaitPlatformResult()

            return response.resolveServiceNoDataResult()

        } catch (exception: Exception) {
            logger.error { exception.toString() }
            return Result.Failure(convertExceptiontoPlatformError(exception))
        }
    }

}
