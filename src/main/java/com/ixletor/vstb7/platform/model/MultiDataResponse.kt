package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

/**
 * A response that contains a header and multiple pieces of data.
 *
 * @property [data] The list of data returned from the API.
 */
@JsonClass(generateAdapter = true)
class MultiDataResponse<Data>(
        override val header: ResponseHeader,
        val data: List<Data> = listOf()) : DataResponse()
