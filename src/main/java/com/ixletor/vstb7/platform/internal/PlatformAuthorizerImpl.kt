/*
 * Obtains a platform OAuth access token, caches it as JSON in a key-value store, and keeps it
 * fresh with a background refresh coroutine. Both ensureAuthorization overloads first ask
 * isNewAccessTokenRequired. That check compares the in-memory save time with the stored token's
 * lifetime. When a new token arrives, it is saved and scheduleAuthTokenRefresh replaces any
 * running refresh job with one that re-authorizes ahead of expiry, backs off after failures and
 * stops after MAX_RETRY_ATTEMPTS. A process lifecycle callback can blank the stored token on
 * background, and dispose cancels the shared scope and unregisters that callback.
 */
package com.ixletor.vstb7.platform.internal

import android.os.SystemClock
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.CoroutineScopeContainer
import com.ixletor.vstb7.platform.PlatformAuthConfig
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.UserAuthorizationDelegate
import com.ixletor.vstb7.platform.internal._PlatormCoreInternals.percentOf
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.internal.OAuthServiceImpl
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.ixletor.vstb7.store.KeyValueStore
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import com.squareup.moshi.JsonAdapter
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Kotlin runs property initializers and init blocks in source order, so platformAuthKeyValueStore
 * and coroutineScope are ready before the init blocks further down run. The context is used only
 * to open the key-value store.
 */
@Suppress("FunctionName")
class PlatformAuthorizerImpl internal constructor(
    private val context: Any?,
    override val platformAuthConfig: PlatformAuthConfig,
    override val userAuthorizationDelegate: UserAuthorizationDelegate,
    override val disposeAuthTokenOnBackground: Boolean = false,
    override val oAuthService: OAuthService = OAuthServiceImpl(platformAuthConfig.tokenEndPoint),
    private val foundationFactory: FoundationFactory = FoundationFactory.defaultPlatformFactory(),
    private val authDataJsonAdapter: JsonAdapter<AuthorizationData> = authDataAdapter,
    private val userAuthDataJsonAdapter: JsonAdapter<UserAuthorizationData> = userAuthDataAdapter,
) : PlatformAuthorizer,
    CoroutineScopeContainer {

    /**
     * A missing key yields the empty default and maps to AuthorizationData.EMPTY. A stored string
     * that the adapter parses to null makes requireNotNull throw IllegalArgumentException.
     */
    private fun getAuthorizationData(): AuthorizationData {
        val authDataJsonString = platformAuthKeyValueStore.getString(
            PLATFORM_SERVICE_STORE_ACCESS_TOKEN,
            ""
        )

        return if (authDataJsonString.isNotEmpty()) {
            requireNotNull(authDataJsonAdapter.fromJson(authDataJsonString))
        } else {
            AuthorizationData.EMPTY
        }
    }

    @OptIn(ExperimentalQuickPlayLoggerApi::class)
    private fun isNewAccessTokenRequired(): Boolean {
        // The save time lives only in memory, so after a new instance or process start a token is
        // always fetched, even if the store still holds one.
        if (accessTokenLasUpdateRealTime != NO_CACHE_VALUE) {
            if (getAuthorizationData() != AuthorizationData.EMPTY) {
                _PlatormCoreInternals.logger.trace {
                    "accessTokenLasUpdateRealTime = $accessTokenLasUpdateRealTime "
                }
                // Holds elapsed whole seconds since the last save, despite its name;
                // elapsedRealtime is monotonic, so wall-clock changes do not affect it.
                val currentTimeInMillis = TimeUnit.MILLISECONDS.toSeconds(
                    SystemClock.elapsedRealtime() - accessTokenLasUpdateRealTime
                ).toInt()
                val expiryGuardDelta =
                    GRACE_PERIOD_FOR_ACCESS_TOKEN_EXPIRY.percentOf(
                        getAuthorizationData().tokenExpiresInSeconds
                    ).toInt()
                val remainingTimeSeconds =
                    getAuthorizationData().tokenExpiresInSeconds - currentTimeInMillis

                _PlatormCoreInternals.logger
                    .trace { "expiryGuardDelta: $expiryGuardDelta, remainingTimeSeconds: $remainingTimeSeconds" }
                // For example, with a 3600 s lifetime and a delta of 180, a token saved 3500 s ago
                // has 100 s left, and 100 <= 180 means a new token is required; the boundary
                // itself counts as expired.
                val isRequired = remainingTimeSeconds <= expiryGuardDelta
                _PlatormCoreInternals.logger.trace { "isNewAccessTokenRequired? $isRequired" }
                return isRequired
            }
        }
        return true
    }

    @OptIn(ExperimentalQuickPlayLoggerApi::class)
    private fun saveAuthorizationData(authorizationData: AuthorizationData) {
        // The timestamp is set before the write, and on every save, including the EMPTY save in
        // disposeAuthToken.
        this.accessTokenLasUpdateRealTime = SystemClock.elapsedRealtime()
        _PlatormCoreInternals.logger.trace { "accessTokenSaveRealTime = $accessTokenLasUpdateRealTime" }
        platformAuthKeyValueStore.putString(
            PLATFORM_SERVICE_STORE_ACCESS_TOKEN,
            authDataJsonAdapter.toJson(authorizationData)
        )
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal var retryAttempt = 0
    /**
     * Sentinel meaning nothing has been saved by this instance yet.
     */
    private var accessTokenLasUpdateRealTime: Long = NO_CACHE_VALUE

    /**
     * Increments before computing, so consecutive failures give 200 ms, then 400 ms, then 800 ms.
     * The third failure reaches MAX_RETRY_ATTEMPTS, and the loop breaks before the 800 ms wait is
     * used.
     */
    private fun calculateNextFailureDelay(): Long {
        retryAttempt++
        return 2.0.pow(retryAttempt).toLong() * 100
    }

    /**
     * If percentOf gives 180 for 3600 s, the result is 3,600,000 - 180,000 = 3,420,000 ms until
     * the next refresh.
     */
    private fun calculateNextSuccessDelay(expiresInSeconds: Int): Long {
        val expiresInMillis = TimeUnit.SECONDS.toMillis(expiresInSeconds.toLong())
        // refresh ahead of expiry by 5% of the token validity
        val gracePeriod = TimeUnit.SECONDS.toMillis(
            GRACE_PERIOD_FOR_ACCESS_TOKEN_EXPIRY.percentOf(expiresInSeconds).toLong()
        )
        return expiresInMillis - gracePeriod
    }

    /**
     * At most one job is kept here; it is replaced under the lock in scheduleAuthTokenRefresh.
     */
    private var accessTokenRefreshJob: Job? = null

    @OptIn(ExperimentalQuickPlayLoggerApi::class)
    private fun scheduleAuthTokenRefresh(refreshIntervalMillis: Long) {
        // Locking on this keeps concurrent ensureAuthorization completions from leaving two
        // refresh loops running. The old job is cancelled before the new one is stored.
        synchronized(this) {
            // Captured and updated by the coroutine, so the first iteration waits the given
            // interval and later ones wait the success or backoff delay.
            var currentDelay = refreshIntervalMillis
            accessTokenRefreshJob?.cancel()
            retryAttempt = 0

            accessTokenRefreshJob = coroutineScope.launch {
                _PlatormCoreInternals.logger.trace { "Starting token refresh scheduler" }
                // Ends on cancellation or by the break below. Once it breaks, no refresh happens
                // until an ensureAuthorization call fetches a new token and schedules again.
                while (isActive) {
                    try {
                        _PlatormCoreInternals.logger
                            .trace { "Next refresh attempt in currentDelay:$currentDelay " }
                        delay(currentDelay)
                        _PlatormCoreInternals.logger
                            .trace { "Attempting token refresh (attempt $retryAttempt)" }
                        when (val result =
                            oAuthService.authorize(
                                platformAuthConfig.id,
                                platformAuthConfig.secret
                            )) {
                            is Result.Success -> {
                                _PlatormCoreInternals.logger.trace { "Token refresh successful" }
                                saveAuthorizationData(result.value)
                                // Restarts backoff from 200 ms after any success, so only
                                // consecutive failures count toward the limit.
                                retryAttempt = 0  // Reset retry attempt on success
                                currentDelay = calculateNextSuccessDelay(
                                    result.value.tokenExpiresInSeconds
                                )
                            }

                            is Result.Failure -> {
                                _PlatormCoreInternals.logger.info {
                                    "Token refresh failed: ${result.value}"
                                }
                                currentDelay = calculateNextFailureDelay()
                            }
                        }
                    } catch (e: Exception) {
                        // delay and the suspend authorize throw CancellationException when the
                        // scope or job is cancelled. Rethrowing it ends the loop instead of
                        // counting it as a failure.
                        if (e is CancellationException) throw e
                        _PlatormCoreInternals.logger.error {
                            "Token refresh error: ${e.message}"
                        }
                        currentDelay = calculateNextFailureDelay()
                    }
                    if (retryAttempt >= MAX_RETRY_ATTEMPTS) {
                        _PlatormCoreInternals.logger.error {
                            "Max retry attempts reached: $retryAttempt"
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * Returns the Call from the OAuthService when a network request is made. On the cached path it
     * completes the callback synchronously on the caller's thread and returns null.
     */
    override fun ensureAuthorization(callback: Callback<AuthorizationData, Error>): Call<*, *>? =
        if (isNewAccessTokenRequired()) {
            oAuthService.authorize(
                platformAuthConfig.id,
                platformAuthConfig.secret
            ) { authorizationData, error ->
                if (authorizationData != null) {
                    saveAuthorizationData(authorizationData)
                    // Same interval as calculateNextSuccessDelay: the token lifetime minus the
                    // grace percentage, in milliseconds.
                    scheduleAuthTokenRefresh(
                        TimeUnit.SECONDS.toMillis(
                            authorizationData.tokenExpiresInSeconds.toLong() - GRACE_PERIOD_FOR_ACCESS_TOKEN_EXPIRY.percentOf(
                                authorizationData.tokenExpiresInSeconds
                            ).toLong()
                        )
                    )
                    callback.complete(authorizationData, null)
                } else if (error != null) {
                    callback.complete(null, error)
                }
            }
        } else {
            // The callback is completed before the method returns null.
            callback.complete(getAuthorizationData(), null)
            null
        }

    @OptIn(ExperimentalQuickPlayLoggerApi::class)
    override suspend fun ensureAuthorization(): Result<AuthorizationData, Error> {
        _PlatormCoreInternals.logger.trace { "ensureAuthorization called" }
        return if (isNewAccessTokenRequired()) {
            when (val authorizationDataResult =
                oAuthService.authorize(
                    platformAuthConfig.id,
                    platformAuthConfig.secret
                )) {
                is Result.Success -> {
                    saveAuthorizationData(authorizationDataResult.value)
                    scheduleAuthTokenRefresh(
                        TimeUnit.SECONDS.toMillis(
                            authorizationDataResult.value.tokenExpiresInSeconds.toLong() - GRACE_PERIOD_FOR_ACCESS_TOKEN_EXPIRY.percentOf(
                                authorizationDataResult.value.tokenExpiresInSeconds
                            ).toLong()
                        )
                    )
                    Result.Success(authorizationDataResult.value)
                }

                is Result.Failure -> {
                    Result.Failure(authorizationDataResult.value)
                }
            }
        } else {
            _PlatormCoreInternals.logger.trace { "from_cache" }
            Result.Success(getAuthorizationData())
        }
    }

    /**
     * Opened with a fixed store name, so every instance using the same context reads and writes
     * the same token entry.
     */
    private val platformAuthKeyValueStore: KeyValueStore =
        foundationFactory.keyValueStoreFor(
            PLATFORM_SERVICE_STORE_NAME,
            context
        )

    @Suppress("MemberVisibilityCanBePrivate")
    override val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        // The companion flag must be set before construction, because both init blocks read it
        // once.
        if (!isRunningUnitTests) {
            // load the device capabilities ahead of time
            coroutineScope.launch {
                PlatformClient.getDeviceCapabilities()
            }
        }
    }

    /**
     * Acts on the global PlatformAuthorizer.instance, which may be a different object, but reads
     * this instance's disposeAuthTokenOnBackground.
     */
    private var appLifecycleEventCallback: AppLifecycleEventCallback =
        object : AppLifecycleEventCallback {
            override fun onAppBackground() {
                _PlatormCoreInternals.logger
                    .warn { "PlatformCoreAppLifeCycleInterface: onAppBackground" }
                val platformCore = PlatformAuthorizer.instance
                if (platformCore != null && platformCore is PlatformAuthorizerImpl) {
                    if (disposeAuthTokenOnBackground) {
                        platformCore.disposeAuthToken()
                        _PlatormCoreInternals.logger.warn { "disposing auth token on background" }
                    } else {
                        _PlatormCoreInternals.logger.warn { "app is in background but not disposing auth token" }
                    }
                }
            }
        }

    init {
        // Registered once per instance; dispose unregisters it with the same object reference.
        if (!isRunningUnitTests) {
            AppProcessLifecycleObserver.registerAppLifecycleEventCallback(
                appLifecycleEventCallback
            )
        }
    }

    @OptIn(ExperimentalQuickPlayLoggerApi::class)
    override fun dispose() {
        // A cancelled scope cannot launch again, so this instance no longer schedules refreshes
        // after dispose.
        coroutineScope.cancel("PlatformCore Disposed")

        // Only the current global instance clears itself. Every instance unregisters its
        // lifecycle callback, and the scope is cancelled in either case.
        if (this == PlatformAuthorizer.internalInstance) {
            PlatformAuthorizer.internalInstance = null
        }
        if (!isRunningUnitTests) {
            AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(
                appLifecycleEventCallback
            )
        }
        _PlatormCoreInternals.logger.trace { "PlatformCore is disposed" }
    }

    // Replaces the stored platform access token with the empty one.
    @OptIn(ExperimentalQuickPlayLoggerApi::class)
    fun disposeAuthToken(){
        // Afterwards the stored data equals EMPTY, so isNewAccessTokenRequired returns true and
        // the next ensureAuthorization fetches. A running refresh job is not cancelled and will
        // save a new token at its next tick.
        saveAuthorizationData(AuthorizationData.EMPTY)
        _PlatormCoreInternals.logger.trace { "AuthorizationData = ${getAuthorizationData()}" }
    }

    companion object {
        /**
         * Percentage of the token lifetime used as the early-refresh margin by both the expiry
         * check and the scheduler.
         */
        private const val GRACE_PERIOD_FOR_ACCESS_TOKEN_EXPIRY = 5.0f
        private const val NO_CACHE_VALUE = -1L
        private const val PLATFORM_SERVICE_STORE_NAME = "com.ixletor.vstb7platform_auth"
        private const val PLATFORM_SERVICE_STORE_ACCESS_TOKEN =
            PLATFORM_SERVICE_STORE_NAME + "_token"
        /**
         * Count of consecutive refresh failures after which the refresh loop gives up.
         */
        private const val MAX_RETRY_ATTEMPTS = 3
        var isRunningUnitTests = false
    }
}
