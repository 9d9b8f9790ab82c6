package com.ixletor.vstb7.platform.oauth2.model

import com.squareup.moshi.JsonClass

/**
 * The code-generation flag pairs this class with AuthorizationDataJsonAdapter.
 */
@JsonClass(generateAdapter = true)
public data class AuthorizationData(

    /**
     * The access token to be used for the platform service APIs.
     */
    public val accessToken: String,

    /**
     * The number of seconds before the access token expires.
     */
    public val tokenExpiresInSeconds: Int = Int.MIN_VALUE,

    /**
     * The type of access token.
     */
    public val tokenType: String,

    /**
     * The scope of access token, optional.
     */
    public val scope: String? = null
) {
    /**
     * This holds empty strings and the Int.MIN_VALUE expiry, which isEmpty always reports as
     * empty.
     */
    companion object {
        @JvmStatic
        val EMPTY = AuthorizationData("", Int.MIN_VALUE, "")
    }
}
