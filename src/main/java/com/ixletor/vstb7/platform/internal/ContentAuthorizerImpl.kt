/*
 * Every authorization path goes through withRegistration. It awaits ensureDeviceRegistration and
 * then either passes the registration token to a service call or returns the registration failure
 * without calling the service. Two fields, guarded by the instance's monitor, hold the shared
 * state: the cached token and the registration in flight. registerDevice stores a successful token
 * and clears the in-flight entry. A failure is only logged, so the next caller starts a fresh
 * registration. invalidateDeviceToken drops the cached token, so the next authorization registers
 * again.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.jwt.HMACAlgorithm
import com.ixletor.vstb7.platform.ClientRegistrationService
import com.ixletor.vstb7.platform.CodecType
import com.ixletor.vstb7.platform.ContentAuthorizationService
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.CoroutineScopeContainer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.model.ClientRegistrationToken
import com.ixletor.vstb7.platform.model.ContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.PartnerAuthorizationData
import com.ixletor.vstb7.platform.model.PartnerContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.PartnerPlatformAsset
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.util.decodeBase64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Audio capability sent with every content authorization request.
 */
private const val SUPPORTED_AUDIO_STEREO = "stereo"

/**
 * Registers the device once and keeps its registration token; every authorization signs its
 * X-Device-Id token with the registration secret. Concurrent callers of [ensureDeviceRegistration]
 * share one registration request.
 */
internal class ContentAuthorizerImpl(
    private val clientRegistrationService: ClientRegistrationService,
    private val contentAuthorizationService: ContentAuthorizationService,
    private val platformClient: PlatformClient,
    private val platformProxyClient: PlatformClient?
) : ContentAuthorizer, CoroutineScopeContainer {

    /**
     * The SupervisorJob keeps a failed registration from cancelling the scope, so later
     * registrations can still be started in it; Dispatchers.IO runs the network call.
     */
    override val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Read and written only inside synchronized(this); it is null until a registration succeeds,
     * and again after invalidateDeviceToken.
     */
    private var clientRegistrationToken: ClientRegistrationToken? = null
    /**
     * Non-null only while a registration runs; callers arriving meanwhile await this same
     * Deferred.
     */
    private var deferredEnsureTokenResult: Deferred<Result<ClientRegistrationToken, Error>>? = null

    override suspend fun ensureDeviceRegistration(): Result<ClientRegistrationToken, Error> {
        val deferred = synchronized(this) {
            // This return leaves ensureDeviceRegistration from inside the lock and hands back the
            // cached token without suspending.
            clientRegistrationToken?.let {
                logger.trace(CachedTokenMessage)
                return Result.Success(it)
            }
            // Reusing or creating the Deferred and storing it happen under one lock.
            // registerDevice clears the field under the same lock, so even a registration that
            // finishes at once cannot clear it before it is stored.
            deferredEnsureTokenResult?.also { logger.trace(DeferredResultPresentMessage) }
                ?: coroutineScope.async { registerDevice() }.also { deferredEnsureTokenResult = it }
        }
        // The await has to sit outside the lock, since a suspension point may not occur inside
        // synchronized.
        return deferred.await()
    }

    private suspend fun registerDevice(): Result<ClientRegistrationToken, Error> {
        logger.trace(RegisterDeviceTriggerMessage)
        val result = clientRegistrationService.registerClient(platformClient, platformProxyClient)
        // Storing the token and clearing the Deferred happen in one locked step. A caller entering
        // afterwards finds the token or, after a failure, finds neither and starts a new
        // registration.
        synchronized(this) {
            when (result) {
                is Result.Success -> clientRegistrationToken = result.value
                is Result.Failure -> logger.error(DeviceRegistrationFailureMessage(result))
            }
            deferredEnsureTokenResult = null
        }
        return result
    }

    override fun invalidateDeviceToken() {
        // A registration already in flight is not cancelled, and if it succeeds it stores its
        // token again.
        synchronized(this) { clientRegistrationToken = null }
    }

    /**
     * The request combines platformClient's device details, the device id from the registration
     * token and the asset's fields; proxyDeviceID is null when no proxy client was given.
     */
    override suspend fun authorizePlayback(
        asset: PlatformAsset,
        headers: Map<String, String>?
    ): Result<ContentAuthorizationToken, Error> =
        withRegistration { token ->
            val request = ContentAuthorizationRequest(
                deviceType = platformClient.type,
                deviceID = token.deviceID,
                deviceManufacturer = platformClient.deviceManufacturer,
                deviceModelName = platformClient.deviceModelName,
                deviceModelNumber = platformClient.deviceModelNumber,
                deviceYear = platformClient.deviceYear,
                deviceOs = platformClient.deviceOs,
                deviceOsVersion = platformClient.deviceOsVersion,
                proxyDeviceID = platformProxyClient?.id,
                contentID = asset.mediaID,
                mediaType = asset.mediaType,
                consumptionType = asset.consumptionType,
                catalogType = asset.catalogType,
                drmType = asset.drmType,
                delivery = asset.delivery,
                quality = asset.quality,
                playbackMode = asset.playbackMode,
                primaryContentId = asset.primaryContentId,
                eventId = asset.eventId,
                startTime = asset.startTime,
                endTime = asset.endTime,
                disableSSAI = asset.disableSsai.toString(),
                supportedResolution = platformClient.deviceDisplayResolution,
                supportedAudio = SUPPORTED_AUDIO_STEREO,
                supportedAudioCodecs = PlatformClient.getSupportedCodecsString(CodecType.AUDIO_CODEC),
                supportedVideoCodecs = PlatformClient.getSupportedCodecsString(CodecType.VIDEO_CODEC),
                urlParameters = asset.urlParameters,
                supportedMaxWVSecurityLevel = platformClient.deviceWidevineDRMSecurityLevel,
                custom = asset.custom
            )
            // The call is signed with an HMAC key from the registration secret and also gets the
            // token's expireInSeconds; the partner and license calls take the same pair.
            contentAuthorizationService.authorize(request, headers, signingAlgorithm(token), token.expireInSeconds)
        }

    override suspend fun authorizePartnerPlayback(
        asset: PartnerPlatformAsset,
        headers: Map<String, String>
    ): Result<PartnerAuthorizationData, Error> =
        withRegistration { token ->
            val request = PartnerContentAuthorizationRequest.Builder()
                .deviceType(platformClient.type)
                .deviceID(token.deviceID)
                .contentID(asset.mediaID)
                .consumptionType(asset.consumptionType)
                .catalogType(asset.catalogType)
                .build()
            contentAuthorizationService.authorizePartner(request, headers, signingAlgorithm(token), token.expireInSeconds)
        }

    override suspend fun licenseRefresh(
        asset: LicenseRefreshAsset,
        headers: Map<String, String>
    ): Result<LicenseRefreshResponse, Error> =
        withRegistration { token ->
            val request = LicenseRefreshRequest(
                deviceName = platformClient.type,
                deviceId = token.deviceID,
                contentId = asset.contentId,
                drm = asset.drm,
                delivery = asset.delivery,
                licenseUrl = asset.licenseUrl,
                licenseRefreshToken = asset.licenseRefreshToken
            )
            contentAuthorizationService.refreshLicense(request, headers, signingAlgorithm(token), token.expireInSeconds)
        }

    /**
     * Runs [authorize] with the device's registration token, or passes the registration failure on.
     */
    private suspend fun <T> withRegistration(
        authorize: suspend (ClientRegistrationToken) -> Result<T, Error>
    ): Result<T, Error> =
        when (val registration = ensureDeviceRegistration()) {
            is Result.Success -> authorize(registration.value)
            is Result.Failure -> Result.Failure(registration.value)
        }

    /**
     * The registration secret comes Base64 encoded; its bytes are the HMAC key.
     */
    private fun signingAlgorithm(token: ClientRegistrationToken) = HMACAlgorithm(token.jwaSecret.decodeBase64())
}
