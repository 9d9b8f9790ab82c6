package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

/**
 * A [DataResponse] object that contain's a another JSON object to represent the body of data.
 * @property data the body of data as a JSON object.
 */
@JsonClass(generateAdapter = true)
class SingleDataResponse<out Data>(
    override val header: ResponseHeader,
    val data: Data?
) : DataResponse()
