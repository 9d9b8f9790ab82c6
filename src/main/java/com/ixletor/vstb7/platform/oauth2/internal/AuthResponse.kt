package com.ixletor.vstb7.platform.oauth2.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Information encapsulation of an Authorization response needed to correctly identify and
 * interpret the response body from a server response.
 */
@JsonClass(generateAdapter = true)
internal data class AuthResponse(
	@AuthorizationFailureType @Json(name = "error") val error: String? = null,
	@Json(name = "error_description") val errorDescription: String? = null,
	@Json(name = "error_uri") val errorUri: String? = null,
	@Json(name = "access_token") val accessToken: String? = null,
	@Json(name = "expires_in") val tokenExpiresInSeconds: Int = Int.MIN_VALUE,
	@Json(name = "token_type") val tokenType: String? = null,
	val scope: String? = null
)
