/*
 * Collects the OAuth client credentials, the X-Client-Id value, the token endpoint URL and
 * optional extra headers through a fluent Builder. An immutable PlatformAuthConfig is produced
 * only once every required value has been set, and because the constructor is private, build() is
 * the only way to create one.
 */
package com.ixletor.vstb7.platform

import com.ixletor.vstb7.platform.internal._PlatormCoreInternals.logger

class PlatformAuthConfig private constructor(
    val id: String,
    val secret: String,
    val xClientID: String,
    val tokenEndPoint: String,
    val headers: Map<String, String>?,
) {
    class Builder {

        private var clientID: String? = null
        private var clientSecret: String? = null
        private var headers: Map<String, String>? = null
        private var xClientID: String? = null
        private var tokenEndPoint: String? = null

        fun id(clientID: String): Builder {
            this.clientID = clientID
            return this
        }

        fun secret(clientSecret: String): Builder {
            this.clientSecret = clientSecret
            return this
        }

        /**
         * Optional extra request headers; entries with a blank key are skipped.
         */
        fun headers(headers: Map<String, String>?): Builder {
            // Returns a new filtered map in the original order, or null when null is passed. Each
            // blank-key entry logs one warning and is dropped, so {"A":"1", " ":"2"} becomes
            // {"A":"1"}.
            this.headers = headers?.filter {
                it.key.isNotBlank() || run {
                    logger.warn { "Skipping header with blank key (empty or whitespace-only)" }
                    false
                }
            }
            return this
        }

        fun xClientId(xClientID: String): Builder {
            this.xClientID = xClientID
            return this
        }

        fun tokenEndPointURL(tokenEndPoint: String): Builder {
            this.tokenEndPoint = tokenEndPoint
            return this
        }

        /**
         * Throws IllegalArgumentException naming the first required value that is still unset,
         * while headers may stay null. Each setter overwrites any earlier call, so the last value
         * wins.
         */
        fun build(): PlatformAuthConfig {
            requireNotNull(clientID) { "Client ID cannot be null" }
            requireNotNull(clientSecret) { "Client Secret cannot be null" }
            requireNotNull(xClientID) { "\"X-Client-Id\" request header value cannot be null" }
            requireNotNull(tokenEndPoint) { "Token EndPoint URL cannot be null" }

            return PlatformAuthConfig(clientID!!, clientSecret!!, xClientID!!, tokenEndPoint!!, headers)
        }
    }

}
