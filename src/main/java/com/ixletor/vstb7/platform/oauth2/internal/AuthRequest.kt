/*
 * Supplies the client-credentials token request as five form fields. The caller's ID and secret
 * are paired with fixed audience, grant type and scope values.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import com.ixletor.vstb7.http.FormRequestBody

/**
 * Contains both the [clientID] and [clientSecret] values used to authorize the client.
 */
internal data class AuthRequest(
	val clientID : String,
	val clientSecret : String
) : FormRequestBody {

	/**
	 * Must match the indices that formFieldEntryAt accepts, 0 to 4; any other index throws.
	 */
	override val count : Int = 5

	override fun formFieldEntryAt(index: Int): Pair<String, String> = when (index) {
		0 -> FORM_KEY_AUDIENCE to FORM_VALUE_AUDIENCE
		1 -> FORM_KEY_GRANT_TYPE to FORM_VALUE_GRANT_TYPE_CLIENT_CREDENTIALS
		2 -> FORM_KEY_CLIENT_ID to clientID
		3 -> FORM_KEY_CLIENT_SECRET to clientSecret
		4 -> FORM_KEY_SCOPE to FORM_VALUE_SCOPE
		else -> throw IllegalArgumentException("invalid index")
	}

	override fun isFormFieldEncoded(index: Int): Boolean = true
}
