/*
 * Registers a device with the platform by posting a request carrying the client's id and, when
 * there is one, the previous client's id as the proxy id. The plain POST is built on
 * platformHttpClient and wrapped in AuthorizedHttpCall, so it is rebuilt with authorization
 * headers before being sent. The awaited result is then unwrapped from the SingleDataResponse
 * envelope into a ClientRegistrationToken result.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.ClientRegistrationService
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.model.DeviceRegistrationRequest
import com.ixletor.vstb7.platform.model.ClientRegistrationToken
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types

/**
 * API path.
 */
private const val DEVICE_REGISTER = "device/app/register"

/**
 * @suppress
 */
internal class ClientRegistrationServiceImpl(
        private val deviceRegistrationEndpoint: String,
        private val platformAuthorizer: PlatformAuthorizer
) : ClientRegistrationService {

    override suspend fun registerClient(
            client: PlatformClient,
            previousClient: PlatformClient?
    ): Result<ClientRegistrationToken, Error> {

        // proxyDeviceID is null when there is no previous client.
        val deviceRegistrationRequest = DeviceRegistrationRequest(
                deviceID = client.id,
                proxyDeviceID = previousClient?.id
        )

        // the same response type is used by the authorized call and its internal call
        val responseType = Types.newParameterizedType(
                SingleDataResponse::class.java,
                ClientRegistrationToken::class.java
        )!!

        // The wrapper needs the same request and response types as the inner call because it
        // builds a new call of those types after authorizing.
        return AuthorizedHttpCall(
                platformAuthorizer = platformAuthorizer,
                internalHttpClient = platformHttpClient,
                requestSerializationType = DeviceRegistrationRequest::class.java,
                responseDeSerializationType = responseType,
                internalCall = platformHttpClient.callWith<DeviceRegistrationRequest, SingleDataResponse<ClientRegistrationToken>>(
                        DeviceRegistrationRequest::class.java,
                        responseType
                ) {
                    // Sets the base endpoint, then the registration path segment is appended to
                    // it.
                    url(deviceRegistrationEndpoint)
                    pathSegment(DEVICE_REGISTER)
                    // The body is sent as a POST and serialized as DeviceRegistrationRequest.
                    post(deviceRegistrationRequest)
                }
        )
                .awaitPlatformResult()
                .resolveServiceSingleDataResult()
    }
}
