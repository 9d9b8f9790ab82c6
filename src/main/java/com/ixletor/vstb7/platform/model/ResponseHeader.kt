/*
 * Response header for Moshi; a missing system_time defaults to -1, and missing errors default to
 * an empty list.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ResponseHeader(
    val source: String,
    val code: Int,
    val message: String,
    @Json(name = "system_time")
    val systemTime: Long = -1L,
    @Json(name = "errors")
    val subErrors: List<ResponseError> = emptyList()
)
