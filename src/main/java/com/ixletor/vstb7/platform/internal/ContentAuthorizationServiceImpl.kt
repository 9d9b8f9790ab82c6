/*
 * Requests playback authorization, partner authorization or a license refresh by signed HTTP
 * POSTs, each returning a Result of the decoded data or an Error. All three methods follow the
 * same path. They sign a device JWS into the X-Device-Id header, merge the caller's headers, and
 * pick a base URL. They then build a request lambda and wrap the call from the shared
 * package-level platformHttpClient in an AuthorizedHttpCall with platformAuthorizer. Finally they
 * await it and unwrap the SingleDataResponse envelope. The partner and license calls fail early
 * when their optional base URL was not configured.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.jwt.Algorithm
import com.ixletor.vstb7.jwt.JWTCreator
import com.ixletor.vstb7.platform.ContentAuthorizationService
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.platformServiceTime
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.ixletor.vstb7.platform.model.ContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.PartnerAuthorizationData
import com.ixletor.vstb7.platform.model.PartnerContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.squareup.moshi.Types

import java.lang.reflect.ParameterizedType
import java.util.concurrent.TimeUnit

/**
 * The header carries a signed device token from generateDeviceJWS, not the raw device id.
 */
private const val HEADER_X_DEVICE_ID = "X-Device-Id"
private const val JWT_CLAIM_DEVICEID = "deviceId"
/**
 * Audience written into every device JWS, whichever of the three endpoints receives it.
 */
private const val DEFAULT_AUDIENCE = "playback-auth-service"
/**
 * Path segments appended after the configured base URL; content authorization and license refresh
 * share the same prefix but may use different base URLs.
 */
private const val CONTENT_AUTHORIZE = "media/content/authorize"
private const val PARTNER_AUTHORIZE = "partner/content/authorize"
private const val LICENSE_REFRESH = "media/license/refresh"

/**
 * Both optional URLs default to null, and then authorizePartner and refreshLicense always return
 * Failure with code 262 instead of sending anything.
 */
internal class ContentAuthorizationServiceImpl(
  contentAuthServiceEndpointURL: String,
  licenseRefreshEndPointURL: String? = null,
  syndicationSSOEndPointURL: String? = null,
  private val platformAuthorizer: PlatformAuthorizer
) : ContentAuthorizationService {

  private val contentAuthServiceEndpointURL: String = contentAuthServiceEndpointURL
  private val licenseRefreshServiceEndpointURL: String? = licenseRefreshEndPointURL
  private val syndicationSSOEndPointURL: String? = syndicationSSOEndPointURL

  override suspend fun authorize(
    request: ContentAuthorizationRequest,
    additionalHeaders: Map<String, String>?,
    signingAlgorithm: Algorithm,
    tokenExpiry: Long
  ): Result<ContentAuthorizationToken, com.ixletor.vstb7.error.Error> {
    // The generated header goes in first, so an X-Device-Id key in additionalHeaders overwrites
    // the signed token; a null map adds nothing.
    val headers = mutableMapOf(
      HEADER_X_DEVICE_ID to generateDeviceJWS(signingAlgorithm, tokenExpiry, request.deviceID)
    )
    if (additionalHeaders != null) {
      headers.putAll(additionalHeaders)
    }
    val httpClient = platformHttpClient
    // Built at runtime because generics are erased, so the JSON layer knows to decode
    // SingleDataResponse<ContentAuthorizationToken> rather than a raw envelope.
    val httpCallType: ParameterizedType = Types.newParameterizedType(SingleDataResponse::class.java, ContentAuthorizationToken::class.java)

    // Not run here; callWith receives it and applies it when the request is built, capturing the
    // headers map as it stands at that point.
    val requestCall: (Request.Builder<ContentAuthorizationRequest>) -> Unit = { requestBuilder ->
      requestBuilder.url(contentAuthServiceEndpointURL)
      requestBuilder.pathSegment(CONTENT_AUTHORIZE)
      requestBuilder.headers(headers)
      requestBuilder.post(request)
    }
    // The type tokens are passed both to the wrapper and to callWith, so both see the same request
    // and response types.
    val platformAuthorizedHttpCall = AuthorizedHttpCall(
      platformAuthorizer, httpClient, ContentAuthorizationRequest::class.java, httpCallType,
      httpClient.callWith<ContentAuthorizationRequest, SingleDataResponse<ContentAuthorizationToken>>(ContentAuthorizationRequest::class.java, httpCallType, requestCall)
    )

    // Suspends until the call completes, then turns the envelope into
    // Result<ContentAuthorizationToken, Error>.
    return platformAuthorizedHttpCall.awaitPlatformResult().resolveServiceSingleDataResult()
  }
  override suspend fun authorizePartner(
    request: PartnerContentAuthorizationRequest,
    additionalHeaders: Map<String, String>?,
    signingAlgorithm: Algorithm,
    tokenExpiry: Long
  ): Result<PartnerAuthorizationData, com.ixletor.vstb7.error.Error> {
    val headers = mutableMapOf(
      HEADER_X_DEVICE_ID to generateDeviceJWS(signingAlgorithm, tokenExpiry, request.deviceID)
    )
    if (additionalHeaders != null) {
      headers.putAll(additionalHeaders)
    }
    // The device JWS is already signed before this check, so a missing URL still costs one signing
    // step.
    val syndicationSSOEndPointURLLocal = syndicationSSOEndPointURL
      ?: return Result.Failure(Error(262, "syndication SSO End Point Service URL not set"))
    val httpClient = platformHttpClient
    val httpCallType: ParameterizedType = Types.newParameterizedType(SingleDataResponse::class.java, PartnerAuthorizationData::class.java)

    val requestCall: (Request.Builder<PartnerContentAuthorizationRequest>) -> Unit = { requestBuilder ->
      requestBuilder.url(syndicationSSOEndPointURLLocal)
      requestBuilder.pathSegment(PARTNER_AUTHORIZE)
      requestBuilder.headers(headers)
      requestBuilder.post(body = request)
    }
    val platformAuthorizedHttpCall = AuthorizedHttpCall(
      platformAuthorizer, httpClient, PartnerContentAuthorizationRequest::class.java, httpCallType,
      httpClient.callWith<PartnerContentAuthorizationRequest, SingleDataResponse<PartnerAuthorizationData>>(PartnerContentAuthorizationRequest::class.java, httpCallType, requestCall)
    )

    return platformAuthorizedHttpCall.awaitPlatformResult().resolveServiceSingleDataResult()
  }

  override suspend fun refreshLicense(
    request: LicenseRefreshRequest,
    additionalHeaders: Map<String, String>?,
    signingAlgorithm: Algorithm,
    tokenExpiry: Long
  ): Result<LicenseRefreshResponse, com.ixletor.vstb7.error.Error> {
    // LicenseRefreshRequest exposes the id as deviceId, while the other two request types use
    // deviceID.
    val headers = mutableMapOf(
      HEADER_X_DEVICE_ID to generateDeviceJWS(signingAlgorithm, tokenExpiry, request.deviceId)
    )
    if (additionalHeaders != null) {
      headers.putAll(additionalHeaders)
    }
    // Uses the same code 262 as the partner check, so only the message tells the two missing URLs
    // apart.
    val licenseEndpointurlLocal = licenseRefreshServiceEndpointURL
      ?: return Result.Failure(Error(262, "License Refresh Service Endpoint URL not set"))
    val httpClient = platformHttpClient
    val httpCallType: ParameterizedType = Types.newParameterizedType(SingleDataResponse::class.java, LicenseRefreshResponse::class.java)

    val requestCall: (Request.Builder<LicenseRefreshRequest>) -> Unit = { requestBuilder ->
      requestBuilder.url(licenseEndpointurlLocal)
      requestBuilder.pathSegment(LICENSE_REFRESH)
      requestBuilder.headers(headers)
      requestBuilder.post(body = request)
    }
    val platformAuthorizedHttpCall = AuthorizedHttpCall(
      platformAuthorizer, httpClient, LicenseRefreshRequest::class.java, httpCallType,
      httpClient.callWith<LicenseRefreshRequest, SingleDataResponse<LicenseRefreshResponse>>(LicenseRefreshRequest::class.java, httpCallType, requestCall)
    )

    return platformAuthorizedHttpCall.awaitPlatformResult().resolveServiceSingleDataResult()
  }

  /**
   * Signs a short-lived token binding the device id to DEFAULT_AUDIENCE; tokenExpiry is in
   * seconds, and iat and exp are written in milliseconds.
   */
  private fun generateDeviceJWS(signingAlgorithm: Algorithm, tokenExpiry: Long, deviceID: String): String {
    val platformServiceTime = platformServiceTime()
    // A zero or negative service time counts as unknown, and the device clock is used instead.
    val currentTime = if (platformServiceTime <= 0) System.currentTimeMillis() else platformServiceTime
    return JWTCreator.create {
      this.algorithm(signingAlgorithm)
      this.payload {
          customClaim(JWT_CLAIM_DEVICEID, deviceID)
          //Set audience to default service
          aud(DEFAULT_AUDIENCE)
          iat(currentTime)
          // Example: currentTime 1_000_000 and tokenExpiry 30 give exp 1_000_000 + 30_000 =
          // 1_030_000.
          exp(currentTime + TimeUnit.SECONDS.toMillis(tokenExpiry))
        }
    }.jws()
  }
}
