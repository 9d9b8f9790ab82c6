package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.jwt.Algorithm
import com.ixletor.vstb7.platform.internal.ContentAuthorizationServiceImpl
import com.ixletor.vstb7.platform.model.ContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.PartnerAuthorizationData
import com.ixletor.vstb7.platform.model.PartnerContentAuthorizationRequest

/**
 * A service that deals with authorization of content requests.
 */
interface ContentAuthorizationService {

    /**
     * Authorizes playback for a [ContentAuthorizationRequest].
     *
     * @param authorizationRequest Specifies the content request authorization data.
     * @param headers key-value pairs meant for the underlying network client.
     * @param confirmationSigningAlgorithm the signing algorithm to use.
     * @param mediaUTCTimeSecs the UTC time in seconds for media characteristics.
     *
     * @return Result<ContentAuthorizationToken, Error> - the content authorization token or the
     * error.
     */
    suspend fun authorize(
        authorizationRequest: ContentAuthorizationRequest,
        headers: Map<String, String>?,
        confirmationSigningAlgorithm: Algorithm,
        mediaUTCTimeSecs: Long
    ): Result<ContentAuthorizationToken, Error>

    /**
     * This is the partner counterpart of authorize. It takes the same headers, algorithm and time,
     * but uses a PartnerContentAuthorizationRequest and yields PartnerAuthorizationData.
     */
    suspend fun authorizePartner(
        authorizationRequest: PartnerContentAuthorizationRequest,
        headers: Map<String, String>?,
        confirmationSigningAlgorithm: Algorithm,
        mediaUTCTimeSecs: Long
    ): Result<PartnerAuthorizationData, Error>

    /**
     * Refreshes the license for an [LicenseRefreshRequest].
     *
     * @param licenseRefreshRequest Specifies the license refresh authorization data.
     * @param headers key-value pairs meant for the underlying network client.
     * @param confirmationSigningAlgorithm the signing algorithm to use.
     * @param mediaUTCTimeSecs the UTC time in seconds for media characteristics.
     *
     * @return Result<LicenseRefreshResponse, Error> - the license refresh response or the error.
     */
    suspend fun refreshLicense(
        licenseRefreshRequest: LicenseRefreshRequest,
        headers: Map<String, String>?,
        confirmationSigningAlgorithm: Algorithm,
        mediaUTCTimeSecs: Long
    ): Result<LicenseRefreshResponse, Error>

    /**
     * A [ContentAuthorizationService] Builder.
     *
     * In-order to provide the **[contentAuthServiceEndPointURL]** use the
     * [contentAuthServiceEndPoint] setter method during configuration.
     *
     * e.g.
     *
     * ```
     * val contentAuthorizationService = ContentAuthorizationService.Builder()
     *     .contentAuthServiceEndPoint("TokenServiceEndpoint")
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
        // Unlike ClientRegistrationService.Builder, build() does not check this value. If the
        // setter is never called, an empty string reaches the implementation.
        private var contentAuthServiceEndPointURL: String = ""
        // Null means no license refresh endpoint is configured, and it is passed on as null.
        private var licenseRefreshServiceEndPointURL: String? = null
        // Null means no syndication SSO endpoint is configured, and it is passed on as null.
        private var syndicationSSOEndPointURL: String? = null

        // Any string is accepted here, including an empty one. No check is made at this point or
        // in build().
        fun contentAuthServiceEndPoint(endpointURL: String): Builder =
            apply { contentAuthServiceEndPointURL = endpointURL }

        // Accepts null so callers can forward an optional value. Passing null clears an earlier
        // setting.
        fun licenseRefreshServiceEndPoint(endpointURL: String?): Builder =
            apply { licenseRefreshServiceEndPointURL = endpointURL }

        // Accepts null like licenseRefreshServiceEndPoint, so a later null call overrides an
        // earlier URL.
        fun syndicationSSOEndPointUrl(endpointURL: String?): Builder =
            apply { syndicationSSOEndPointURL = endpointURL }

        /**
         * Builds the Content Authorization Service.
         *
         * @return ContentAuthorizationService
         */
        fun build(): ContentAuthorizationService {
            // No validation happens here. The endpoints are forwarded as set, along with the
            // authorizer captured when the Builder was constructed.
            return ContentAuthorizationServiceImpl(
                contentAuthServiceEndpointURL = contentAuthServiceEndPointURL,
                licenseRefreshEndPointURL = licenseRefreshServiceEndPointURL,
                syndicationSSOEndPointURL = syndicationSSOEndPointURL,
                platformAuthorizer = platformAuthorizer,
            )
        }
    }
}
