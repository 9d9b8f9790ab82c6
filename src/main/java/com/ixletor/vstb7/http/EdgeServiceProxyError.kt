/*
 * Error body with four required fields, and decoding fails if any is missing or null.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class EdgeServiceProxyError(
  public val code: String,
  public val errorCode: Int,
  public val type: String,
  public val message: String
)
