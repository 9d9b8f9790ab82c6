package com.ixletor.vstb7.platform

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.internal._PlatormCoreInternals
import com.ixletor.vstb7.platform.model.APSBidRequest
import com.ixletor.vstb7.platform.model.APSBidResponse
import com.ixletor.vstb7.platform.model.AdobePrimetimeAuthRequest
import com.ixletor.vstb7.platform.model.AdobePrimetimeAuthResponse
import com.ixletor.vstb7.platform.model.GeoLocation
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.squareup.moshi.Types

import java.util.concurrent.TimeUnit

@Suppress("MemberVisibilityCanBePrivate")
/**
 * @suppress
 */
public class PlatformCoreExtensions {
    public companion object {
        /**
         * The v1 path is used by both overloads without mvpd and deviceId, because the two-field
         * overload delegates to the deprecated one.
         */
        private const val geoPath: String = "device/location/lookup"
        private const val primeTokenPath: String = "platform/access/token"
        /**
         * Only the overload that also sends mvpd and deviceId posts to this v2 path.
         */
        private const val primeTokenPathV2: String = "platform/access/token/v2"

        /**
         * Calls an Adobe Primetime device authentication service and returns the requested resource access token data.
         *
         * [url] is the base URL of the service, [request] is the body that is posted and
         * [authorizer] authorizes the request.
         */
        @Deprecated("Use an overload that takes the request fields instead.")
        public suspend fun getAdobePrimetimeToken(url: String, request: AdobePrimetimeAuthRequest, authorizer: PlatformAuthorizer): Result<AdobePrimetimeAuthResponse, Error> {
            val httpClient = _PlatormCoreInternals.platformHttpClient
            // The body arrives wrapped in SingleDataResponse, so the type is parameterized and
            // resolveServiceSingleDataResult unwraps the payload.
            val type = Types.newParameterizedType(SingleDataResponse::class.java, AdobePrimetimeAuthResponse::class.java)

            val httpCall = httpClient.callWith<AdobePrimetimeAuthRequest, SingleDataResponse<AdobePrimetimeAuthResponse>>(AdobePrimetimeAuthRequest::class.java, type) {
                url(url)
                pathSegment(primeTokenPath)
                post(request)
            }
            // The built call is awaited through AuthorizedHttpCall together with authorizer, never
            // on its own.
            val platformCall = AuthorizedHttpCall(authorizer, httpClient, AdobePrimetimeAuthRequest::class.java, type, httpCall)

            val callback = platformCall.awaitPlatformResult()

            return callback.resolveServiceSingleDataResult()
        }

        /**
         * Calls an Adobe Primetime device authentication service and returns the requested resource access token data.
         *
         * [url] is the base URL of the service, [requestorId] and [resource] are sent in the request and
         * [authorizer] authorizes the request.
         */
        public suspend fun getAdobePrimetimeToken(url: String, requestorId: String, resource: String, authorizer: PlatformAuthorizer): Result<AdobePrimetimeAuthResponse, Error> {
            // Delegating here means this overload still posts to primeTokenPath, not
            // primeTokenPathV2.
            val request = AdobePrimetimeAuthRequest(requestorId, resource)

            return getAdobePrimetimeToken(url, request, authorizer)
        }

        /**
         * Calls an Adobe Primetime device authentication service and returns the requested resource access token data.
         *
         * [url] is the base URL of the service, [requestorId], [resource], [mvpd] and [deviceId] are sent in the
         * request and [authorizer] authorizes the request.
         */
        public suspend fun getAdobePrimetimeToken(url: String, requestorId: String, resource: String, mvpd: String, deviceId: String, authorizer: PlatformAuthorizer): Result<AdobePrimetimeAuthResponse, Error> {
            val request = AdobePrimetimeAuthRequest(requestorId, resource, mvpd, deviceId)

            val httpClient = _PlatormCoreInternals.platformHttpClient
            val type = Types.newParameterizedType(SingleDataResponse::class.java, AdobePrimetimeAuthResponse::class.java)

            val httpCall = httpClient.callWith<AdobePrimetimeAuthRequest, SingleDataResponse<AdobePrimetimeAuthResponse>>(AdobePrimetimeAuthRequest::class.java, type) {
                url(url)
                pathSegment(primeTokenPathV2)
                post(request)
            }
            val platformCall = AuthorizedHttpCall(authorizer, httpClient, AdobePrimetimeAuthRequest::class.java, type, httpCall)

            val callback = platformCall.awaitPlatformResult()

            return callback.resolveServiceSingleDataResult()
        }

        /**
         * Calls a location service to geo-lookup the caller's location.
         *
         * [url] is the base URL of the service, [authorizer] authorizes the request and
         * [queryParameters] are optional key-value pairs that are set as query parameters on the request.
         */
        public suspend fun getGeoLocation(url: String, authorizer: PlatformAuthorizer, queryParameters: Map<String, String>?): Result<GeoLocation, Error> {
            val httpClient = _PlatormCoreInternals.platformHttpClient
            val type = Types.newParameterizedType(SingleDataResponse::class.java, GeoLocation::class.java)

            // A GET has no body, so Unit stands as the request type.
            val httpCall = httpClient.callWith<Unit, SingleDataResponse<GeoLocation>>(Unit::class.java, type) {
                url(url)
                pathSegment(geoPath)
                // A null map adds no query parameters. An empty map passes through unchanged.
                queryParameters?.let { queryParameters(it) }
                get()
            }
            val platformCall = AuthorizedHttpCall(authorizer, httpClient, Unit::class.java, type, httpCall)

            val callback = platformCall.awaitPlatformResult()

            return callback.resolveServiceSingleDataResult()
        }

        //region Amazon Publisher Services
        /**
         * Requests Amazon Publisher Services bids and returns their regions, bid ids and slots
         * as comma separated targeting values.
         */
        public suspend fun getAmazonPublisherServicesBids(url: String, request: APSBidRequest): Result<Map<String, String>, HttpClientException> {
            // A new client is built for each call instead of the shared platform client. It uses
            // 15 second connect, read and write timeouts and the device's user agent, and no
            // authorizer is applied.
            val httpClient = FoundationFactory.defaultPlatformFactory().httpClientBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .userAgent(request.device.userAgent)
                    .build()

            val httpCall = httpClient.callWith<APSBidRequest, APSBidResponse>(APSBidRequest::class.java, APSBidResponse::class.java) {
                url(url)
                header("Accept", "application/json")
                post(request)
            }

            // Failures are returned as the raw HttpClientException and are not mapped to Error.
            return httpCall.awaitResult().let { result ->
                when (result) {
                    is Result.Success -> {
                        val output = mutableMapOf<String, String>()
                        val extensions = result.value.extension
                        val slotsUuid = mutableListOf<String>()

                        // For example, regions ["us", "eu"] gives "us,eu". An empty list still
                        // adds the key with an empty string.
                        output += "amznregion" to extensions.regions.joinToString(",")
                        output += "amznbrmId" to extensions.brmIDs.joinToString(",")
                        // Slots from every bid of every seat bid are flattened in order, and
                        // duplicates are kept.
                        result.value.seatBids.forEach { seatBid ->
                            seatBid.bids.forEach { bid ->
                                slotsUuid.addAll(bid.bidExtension.targeting.slots)
                            }
                        }
                        output += "amznslots" to slotsUuid.joinToString(",")

                        Result.Success(output)
                    }

                    is Result.Failure -> Result.Failure(result.value)
                }
            }
        }
        //endregion
    }
}
