package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

/**
 * One error of a platform response header's "errors" list, read by ResponseErrorJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class ResponseError(
    val code: Int,
    val description: String
)
