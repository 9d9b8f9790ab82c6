/*
 * Pairs a required code string with its required description text.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class ErrorDetail(
  public val code: String,
  public val description: String
)
