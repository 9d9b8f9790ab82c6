/*
 * Holds a user access token that is read from the JSON accessToken field.
 */
package com.ixletor.vstb7.platform

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class UserAuthorizationData(val accessToken: String)
