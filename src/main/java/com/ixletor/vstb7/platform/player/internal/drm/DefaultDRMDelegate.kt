/*
 * Supplies DRM license headers and fetches DRM license keys for the player, attaching a bearer
 * access token from the platform authorizer. A key request enters through onKeyResponseRequired,
 * which rejects an empty license URL and otherwise calls fetchDRMKeys. fetchDRMKeys posts the
 * request data to the license URL on the IO dispatcher and reports the bytes or an error through
 * the callback. On an HTTP failure, when a refresh asset and a content authorizer exist,
 * refreshLicense asks for a new license URL and calls fetchDRMKeys again with it.
 * currentErrorCount is shared across these calls and limits how many refreshes happen before the
 * failure is reported.
 */
package com.ixletor.vstb7.platform.player.internal.drm

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.callWith
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.ixletor.vstb7.platform.player.internal.defaultPlatformPlayerLogger
import com.ixletor.vstb7.platform.player.internal.httpClient
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The default logic for DRM related operations.
 */
internal class DefaultDRMDelegate(
    internal val logger: Logger = defaultPlatformPlayerLogger,
    private val contentAuthorizer: ContentAuthorizer?,
    private val licenseRefreshAsset: LicenseRefreshAsset?
) : DRMDelegate {

    companion object {
        private const val HTTP_HEADER_BEARER_AUTH_PREFIX = "Bearer"
        private const val AUTHORIZATION_CALL_FAILURE_MSG = "Authorization call failed"
    }

    /**
     * Counts failed fetches that led to a refresh; it is reset to 0 on success or when a failure
     * is finally reported, so the next request chain starts from zero.
     */
    private var currentErrorCount = 0

    /**
     * Runs on IO and returns the raw access token without the Bearer prefix. It throws
     * IllegalArgumentException when no PlatformAuthorizer instance exists, and
     * CallInterruptedException through extractResultOrFail when authorization fails.
     */
    private suspend fun getAuthorizationToken(): String {
        return withContext(Dispatchers.IO) {
            val platformAuthorizer =
                PlatformAuthorizer.instance
                    ?: throw IllegalArgumentException("PlatformAuthorizer instance is required")
            val result = platformAuthorizer.ensureAuthorization()
            result.extractResultOrFail<AuthorizationData>().accessToken
        }
    }

    override suspend fun getDRMLicenseHeaders(): Map<String, String> {
        // Fetches the token in a new IO scope and awaits it, so exceptions from
        // getAuthorizationToken reach the caller of this suspend function.
        return CoroutineScope(Dispatchers.IO).async(Dispatchers.IO) {
            val token = getAuthorizationToken()
            mapOf("Authorization" to token.toBearerAuthorizationHeader())
        }.await()
    }

    /**
     * Unwraps a Success value. A Failure becomes a CallInterruptedException that carries the
     * error, and for an ExceptionalError it also carries that error's internal exception as the
     * cause.
     */
    private fun <T> Result<T, Error>.extractResultOrFail(): T {
        when (this) {
            is Result.Success -> return this.value
            is Result.Failure -> {
                val error = this.value
                if (error is ExceptionalError)
                    throw CallInterruptedException(
                        message = AUTHORIZATION_CALL_FAILURE_MSG,
                        cause = error.getInternalException(),
                        error = error
                    )
                else
                    throw CallInterruptedException(
                        message = AUTHORIZATION_CALL_FAILURE_MSG,
                        error = error
                    )
            }
        }
    }

    internal fun fetchDRMKeys(
        drmKeyRequest: DRMKeyRequest,
        callback: Callback<ByteArray, Error>
    ) {
        // Only an IllegalArgumentException, such as a missing PlatformAuthorizer, completes the
        // callback with error 66053 and the exception message.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            if (throwable is IllegalArgumentException) {
                logger.trace { throwable.message.toString() }
                callback.complete(
                    null,
                    Error(
                        66053,
                        "Drm Keys fetch failed", throwable.message
                    )
                )
            }
        }

        // Each attempt gets a fresh scope and fetches its own token, so a refetch after a refresh
        // sends a current token.
        CoroutineScope(exceptionHandler).launch(Dispatchers.IO) {
            val accessToken = getAuthorizationToken()
            val licenseResult: Result<ByteArray, HttpClientException> =
                httpClient.callWith<ByteArray, ByteArray> {
                    this.url(drmKeyRequest.defaultLicenseURL)
                    this.header("Authorization", accessToken.toBearerAuthorizationHeader())
                    this.post(drmKeyRequest.data)
                }.awaitResult()

            logger.trace { "fetching DRM keys" }

            when (licenseResult) {
                is Result.Success -> {
                    currentErrorCount = 0
                    callback.complete(licenseResult.value, null)
                    logger.trace { "Drm Keys fetch success" }
                }
                is Result.Failure -> {
                    logger.trace { "Drm Licence Failure: ${licenseResult.value}" }
                    if (licenseRefreshAsset != null) {
                        // For example, a null retry count defaults to 1. The first failure (count
                        // 0 < 1) starts a refresh and the count becomes 1. If the refreshed URL
                        // also fails, 1 < 1 is false, so the count resets and 66053 is reported. A
                        // retry count of 0 reports the first failure without a refresh.
                        val maxDrmLicenseRetryCount = licenseRefreshAsset.drmLicenseRetryCount ?: 1
                        if (currentErrorCount < maxDrmLicenseRetryCount) {
                            logger.trace { "refreshing license" }
                            // When contentAuthorizer is null, only an error is logged here, and
                            // the counter below still increments.
                            contentAuthorizer?.run {
                                refreshLicense(this, licenseRefreshAsset, drmKeyRequest, callback)
                            } ?: logger.error { "unable to refresh license due to missing content authorizer " }
                            // Records this refresh so that a failure of the refetch is checked
                            // against the limit.
                            currentErrorCount++
                        } else {
                            currentErrorCount = 0
                            callback.complete(
                                null,
                                Error(
                                    66053,
                                    "Drm Keys fetch failed",
                                    licenseResult.value
                                )
                            )
                        }
                    } else {
                        // Without a refresh asset there is no retry, and the HTTP exception goes
                        // straight to the callback as the error detail.
                        currentErrorCount = 0
                        callback.complete(
                            null,
                            Error(
                                66053,
                                "Drm Keys fetch failed",
                                licenseResult.value
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Requests a refreshed license with empty headers. On success it retries fetchDRMKeys with
     * only defaultLicenseURL replaced by the response's licenseUrl, keeping the same callback and
     * the shared counter.
     */
    private fun refreshLicense(
        contentAuthorizer: ContentAuthorizer,
        licenseRefreshAsset: LicenseRefreshAsset,
        drmKeyRequest: DRMKeyRequest,
        callback: Callback<ByteArray, Error>
    ) {
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            val result = contentAuthorizer.licenseRefresh(
                asset = licenseRefreshAsset, headers = mapOf()
            )
            if (result is Result.Success) {
                logger.trace { "obtained refreshed license" }
                val licenseResponse = result.value

                val newDrmKeyRequest = drmKeyRequest.copy(
                    defaultLicenseURL = licenseResponse.licenseUrl
                )

                fetchDRMKeys(newDrmKeyRequest, callback)
            } else if (result is Result.Failure) {
                logger.error { "failed to get refreshed license" }
                // The message takes the internal error's code when one exists, otherwise the
                // failure's own code, followed by the failure's message. The internal error is
                // also passed along, and code 131589 marks a refresh failure, unlike the 66053
                // used for fetch failures.
                val originalError = result.value
                callback.complete(
                    null,
                    Error(
                        131589,
                        "Internal Error Code: ${originalError.getInternalError()?.getErrorCode()
                            ?: originalError.getErrorCode()} " +
                            "Internal error message: " + originalError.getErrorMessage(),
                        "Got a failure response from licenseRefresh API"
                    ,originalError.getInternalError())
                )
            }
        }
    }

    /**
     * For example, "abc" becomes "Bearer abc".
     */
    private fun String.toBearerAuthorizationHeader(): String = "$HTTP_HEADER_BEARER_AUTH_PREFIX ${this}"

    override fun onKeyResponseRequired(
        assetURL: String,
        request: DRMKeyRequest,
        callback: Callback<ByteArray, Error>
    ) {
        logger.trace { "Drm Keys fetch enter" }

        // An empty license URL fails at once with 66053, before any token or network request.
        if (request.defaultLicenseURL.isNotEmpty()) {
            fetchDRMKeys(request, callback)
        } else {
            callback.complete(
                null,
                Error(
                    66053,
                    "Drm Keys fetch failed",
                    "DRMKeyRequest default license URL is invalid (empty string)"
                )
            )
        }
    }
}
