package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.internal.ClientRegistrationServiceImpl
import com.ixletor.vstb7.platform.model.ClientRegistrationToken

/**
 * A service for Device PIN registration.
 */
interface ClientRegistrationService {

    /**
     * Performs a Client registration using the [platformClient] and [platformProxyClient] details
     * to generate entitlement token.
     *
     * @param platformClient A [PlatformClient] instance with all the details of the device and the
     * requested registration.
     * @param platformProxyClient Optional, A [PlatformClient] instance with all the details of the
     * device and the requested registration.
     *
     * @return Result<ClientRegistrationToken, Error> - the registered client's entitlement token or
     * the Error.
     */
    suspend fun registerClient(
        platformClient: PlatformClient,
        platformProxyClient: PlatformClient?
    ): Result<ClientRegistrationToken, Error>

    /**
     * A [ClientRegistrationService] Builder.
     *
     * e.g.
     *
     * ```
     * val registrationService = ClientRegistrationService.Builder()
     *     .endpoint("PlatformIntegrationEndpoint")
     *     .build()
     * ```
     *
     * @param platformAuthorizer Optional, defaults to the shared [PlatformAuthorizer] instance,
     * which is required to exist when no authorizer is passed.
     */
    class Builder(
        private val platformAuthorizer: PlatformAuthorizer =
            requireNotNull(PlatformAuthorizer.instance) { "PlatformAuthorizer is required" }
    ) {
        // An empty string means "not set", and build() rejects it, so endpoint() must be called
        // before build().
        private var endpointURL: String = ""

        fun endpoint(url: String): Builder = apply { endpointURL = url }

        /**
         * Builds the Client Registration Service.
         *
         * The **endpoint** if not set will throw a [IllegalArgumentException].
         *
         * @return ClientRegistrationService
         */
        fun build(): ClientRegistrationService {
            // Throws IllegalArgumentException only for an empty URL. A blank value such as " "
            // passes.
            require(endpointURL.isNotEmpty())
            // The PlatformAuthorizer is the one resolved when the Builder was created, not at
            // build time.
            return ClientRegistrationServiceImpl(endpointURL, platformAuthorizer)
        }
    }
}
