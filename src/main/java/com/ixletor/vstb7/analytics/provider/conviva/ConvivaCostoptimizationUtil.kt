package com.ixletor.vstb7.analytics.provider.conviva

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.analytics.config.analyticsLogger
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerServiceRequest
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerServiceResponse
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fetches playback session thresholds from the Analytics Throttler service.
 *
 * This function makes an asynchronous HTTP POST request to the Analytics Throttler service
 * to retrieve quality of experience tracking data and playback session monitoring thresholds.
 *
 * @param url The URL of the Analytics Throttler service endpoint.
 * @param platformAuthorizer The platform authorizer for authenticating the request.
 * @param request The service request containing custom parameters and platform client information.
 * @param callback The callback to receive the response or error. The callback will receive
 *                 an [AnalyticsThrottlerServiceResponse] on success or an [Error] on failure.
 *
 * @see AnalyticsThrottlerServiceRequest
 * @see AnalyticsThrottlerServiceResponse
 */
fun getPlaybackSessionThresholdData(
    url: String,
    platformAuthorizer: PlatformAuthorizer,
    request: AnalyticsThrottlerServiceRequest,
    callback: Callback<AnalyticsThrottlerServiceResponse, Error>,
) {
    // Each call creates its own IO scope, so the function returns at once and the callback runs
    // later on an IO thread, not the caller's.
    val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    serviceScope.launch {
        val httpClient = FoundationFactory.defaultPlatformHttpClient()

        // Moshi needs the full generic type SingleDataResponse<AnalyticsThrottlerServiceResponse>.
        // A raw class would lose the type argument when the body is parsed.
        val responseBodyType =
            Types.newParameterizedType(
                SingleDataResponse::class.java,
                AnalyticsThrottlerServiceResponse::class.java,
            )

        // The same responseBodyType is given to both the authorized wrapper and the inner call, so
        // both parse the body as the same type.
        val authorizedCall =
            AuthorizedHttpCall<AnalyticsThrottlerServiceRequest, SingleDataResponse<AnalyticsThrottlerServiceResponse>>(
                platformAuthorizer = platformAuthorizer,
                internalHttpClient = httpClient,
                requestSerializationType = AnalyticsThrottlerServiceRequest::class.java,
                responseDeSerializationType = responseBodyType,
                internalCall =
                    httpClient.callWith<
                            AnalyticsThrottlerServiceRequest,
                            SingleDataResponse<AnalyticsThrottlerServiceResponse>,
                            >(
                        requestType = AnalyticsThrottlerServiceRequest::class.java,
                        responseType = responseBodyType,
                        request = {
                            url(url)
                            post(request)
                        },
                    ),
            )

        // Exactly one callback completion per request. On success the error is null, and on
        // failure the value is null.
        when (val result = authorizedCall.awaitPlatformResult().resolveServiceSingleDataResult()) {
            is Result.Success -> {
                callback.complete(result.value, null)
            }

            is Result.Failure -> {
                // The readable message is only logged. The caller receives internalError.
                analyticsLogger.info { result.value.getErrorMessage() }
                callback.complete(null, result.value.getInternalError())
            }
        }
    }
}

/**
 * Determines whether analytics reporting should be enabled based on playback thresholds.
 *
 * This function evaluates cost optimization thresholds to decide if analytics reporting
 * should be active for the current playback session. A threshold value of 0 indicates
 * that reporting should be disabled.
 *
 * @param isLive Whether the current playback is a live stream.
 * @param liveThresholdMs The threshold value for live playback monitoring.
 *                        A value of 0 disables reporting for live streams.
 * @param vodThresholdMs The threshold value for VOD playback monitoring.
 *                       A value of 0 disables reporting for VOD content.
 *
 * @return `true` if analytics reporting should be enabled, `false` otherwise.
 */
fun shouldEnableReporting(
    isLive: Boolean,
    liveThresholdMs: Long?,
    vodThresholdMs: Long?,
): Boolean =
    if (isLive) {
        // Only an explicit 0 disables reporting, and a null threshold means enabled. For example,
        // live 0 gives false, while live null or 30000 gives true.
        liveThresholdMs == null || liveThresholdMs != 0L
    } else {
        vodThresholdMs == null || vodThresholdMs != 0L
    }
