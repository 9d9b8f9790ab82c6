package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

/**
 * A response that contains no data but does contain a header.
 */
@JsonClass(generateAdapter = true)
class NoDataResponse(
        override val header: ResponseHeader
) : DataResponse()
