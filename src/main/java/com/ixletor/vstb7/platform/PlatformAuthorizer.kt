/*
 * Defines the contract for obtaining authorization data, either by suspending or through a
 * callback. Its Builder keeps one process-wide authorizer in the companion. build() either hands
 * back the current instance or disposes it and stores a fresh PlatformAuthorizerImpl, which
 * instance then exposes.
 */
package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.internal.PlatformAuthorizerImpl
import com.ixletor.vstb7.platform.internal._PlatormCoreInternals.logger
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

interface PlatformAuthorizer {
    val platformAuthConfig: PlatformAuthConfig
    val userAuthorizationDelegate: UserAuthorizationDelegate
    val oAuthService: OAuthService
    val disposeAuthTokenOnBackground: Boolean

    suspend fun ensureAuthorization(): Result<AuthorizationData, Error>

    /**
     * The default callback ignores both arguments, so callers can start authorization without
     * handling its outcome.
     */
    fun ensureAuthorization(callback: Callback<AuthorizationData, Error> = Callback { _, _ -> }): Call<*, *>?

    fun dispose()

    class Builder {
        private var platformAuthConfig: PlatformAuthConfig? = null
        private var disposeAuthTokenOnBackground: Boolean = false
        private var userAuthDelegate: UserAuthorizationDelegate? = null

        fun withConfig(platformAuthConfig: PlatformAuthConfig): Builder {
            this.platformAuthConfig = platformAuthConfig
            return this
        }

        fun userAuthorizationDelegate(userAuthDelegate: UserAuthorizationDelegate): Builder {
            this.userAuthDelegate = userAuthDelegate
            return this
        }

        fun disposeAuthTokenOnBackground(disposeAuthTokenOnBackground: Boolean): Builder {
            this.disposeAuthTokenOnBackground = disposeAuthTokenOnBackground
            return this
        }

        fun build(context: Any?): PlatformAuthorizer {
            // PlatformAuthConfig does not override equals, so this compares references. Passing
            // the very config object used before returns the existing authorizer and ignores this
            // builder's delegate and background flag. A new config with identical values disposes
            // the old authorizer and builds another.
            internalInstance?.let { existingAuthorizer ->
                if (existingAuthorizer.platformAuthConfig == this.platformAuthConfig) {
                    logger.error { "PlatformAuthorizer already built with same config. Returning existing instance." }
                    return existingAuthorizer
                }
                else {
                    existingAuthorizer.dispose()
                    logger.error { "Failing to dispose the previous instance and hence disposing existing one internally." }
                }

                logger.trace { "Disposing existing instance and creating new one." }
            }

            val platformAuthConfig = requireNotNull(platformAuthConfig) { "PlatformConfig cannot be null" }
            val userAuthorizationDelegate =
                requireNotNull(userAuthDelegate) { "UserAuthorizationDelegate cannot be null" }

            return PlatformAuthorizerImpl(
                context,
                platformAuthConfig,
                userAuthorizationDelegate,
                disposeAuthTokenOnBackground
            ).also {
                // Becomes the value returned by instance and the one compared against on the next
                // build().
                internalInstance = it
            }
        }
    }

    companion object {
        /**
         * Written only by Builder.build(). instance is a read-only view of it and is null until
         * the first successful build.
         */
        internal var internalInstance: PlatformAuthorizer? = null

        val instance: PlatformAuthorizer?
            get() = internalInstance
    }
}
