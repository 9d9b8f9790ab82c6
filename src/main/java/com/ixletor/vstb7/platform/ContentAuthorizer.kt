package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.internal.ContentAuthorizerImpl
import com.ixletor.vstb7.platform.model.ClientRegistrationToken
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.PartnerAuthorizationData
import com.ixletor.vstb7.platform.model.PartnerPlatformAsset
import com.ixletor.vstb7.platform.model.PlatformAsset

/**
 * An entity that facilitates playback authorization.
 *
 * It is built as a combination of a _Device Registration Service_ and an _Authorization Service_
 * which are used to perform device registrations and playback authorization, respectively.
 */
interface ContentAuthorizer {

    /**
     * Ensures that the device is registered in order to perform playback authorization.
     *
     * @see [ClientRegistrationService]
     *
     * @return Result<ClientRegistrationToken, Error> - the client registration token or the error.
     */
    suspend fun ensureDeviceRegistration(): Result<ClientRegistrationToken, Error>

    /**
     * Triggers the invalidation of the device token.
     */
    fun invalidateDeviceToken()

    /**
     * Authorizes playback for a [PlatformAsset].
     *
     * @param asset Specifies the asset details for authorization.
     * @param headers key-value pairs meant for the underlying network client.
     *
     * @return Result<ContentAuthorizationToken, Error> - the content authorization token or the
     * error.
     */
    suspend fun authorizePlayback(
        asset: PlatformAsset,
        headers: Map<String, String>?
    ): Result<ContentAuthorizationToken, Error>

    /**
     * This is the partner counterpart of authorizePlayback. It takes a PartnerPlatformAsset and
     * returns PartnerAuthorizationData instead of a ContentAuthorizationToken.
     */
    suspend fun authorizePartnerPlayback(
        asset: PartnerPlatformAsset,
        headers: Map<String, String>
    ): Result<PartnerAuthorizationData, Error>

    /**
     * Refreshes the license for a [LicenseRefreshAsset].
     *
     * @param asset Specifies the asset details for authorization.
     * @param headers key-value pairs meant for the underlying network client.
     *
     * @return Result<LicenseRefreshResponse, Error> - the license refresh response or the error.
     */
    suspend fun licenseRefresh(
        asset: LicenseRefreshAsset,
        headers: Map<String, String>
    ): Result<LicenseRefreshResponse, Error>

    /**
     * A [ContentAuthorizer] Builder.
     *
     * e.g.
     *
     * ```
     * val contentAuthorizer = ContentAuthorizer.Builder(context, "ClientRegistrationEndpoint",
     *     "ContentAuthorizationTokenEndpoint")
     *     .build()
     * ```
     *
     * @param context The context object that the authorizer will be bound to.
     * @param clientRegistrationEndPoint The client device registration endpoint of the _Device
     * Registration Service_.
     * @param contentAuthorizationEndPoint The authorization endpoint of the _Authorization Service_.
     * @param licenseRefreshEndPoint Optional. The license refresh endpoint of the _Authorization Service_.
     * @param syndicationSSOEndPoint Optional. The syndication SSO authorization endpoint of the _Authorization Service_.
     */
    class Builder(
        private val context: Any?,
        private val clientRegistrationEndPoint: String,
        private val contentAuthorizationEndPoint: String,
        private val licenseRefreshEndPoint: String? = null,
        private val syndicationSSOEndPoint: String? = null
    ) {
        // If platformClient() is never called, the authorizer registers with
        // PlatformClient.Default.
        private var platformClient: PlatformClient = PlatformClient.Default
        // Stays null unless platformProxyClient() is called. The setter takes a non-null value, so
        // once set it cannot be reset to null on this Builder.
        private var platformProxyClient: PlatformClient? = null

        // Replaces the default client. The last call before build() wins.
        fun platformClient(platformClient: PlatformClient): Builder =
            apply { this.platformClient = platformClient }

        // The proxy client is handed to the authorizer alongside the main client.
        fun platformProxyClient(platformProxyClient: PlatformClient): Builder =
            apply { this.platformProxyClient = platformProxyClient }

        /**
         * Builds the Content Authorizer.
         *
         * @return ContentAuthorizer
         */
        fun build(): ContentAuthorizer {
            // Throws IllegalArgumentException if clientRegistrationEndPoint is empty. Both nested
            // Builders also throw IllegalArgumentException when no shared PlatformAuthorizer
            // instance exists, because their default argument uses requireNotNull.
            val registrationService = ClientRegistrationService
                .Builder()
                .endpoint(clientRegistrationEndPoint)
                .build()
            // The optional endpoints are forwarded even when null. The content authorization
            // endpoint is not checked, so an empty one is accepted here.
            val authorizationService = ContentAuthorizationService
                .Builder()
                .contentAuthServiceEndPoint(contentAuthorizationEndPoint)
                .licenseRefreshServiceEndPoint(licenseRefreshEndPoint)
                .syndicationSSOEndPointUrl(syndicationSSOEndPoint)
                .build()

            // Each build() call creates fresh registration and authorization services. Separate
            // authorizers share only the PlatformAuthorizer instance they both default to.
            return ContentAuthorizerImpl(
                clientRegistrationService = registrationService,
                contentAuthorizationService = authorizationService,
                platformClient = platformClient,
                platformProxyClient = platformProxyClient
            )
        }
    }
}
