@file:JvmName("ResponseUtils")

package com.ixletor.vstb7.platform.model

import com.ixletor.vstb7.error.Error
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Internal [Moshi] instance for serializing response error object into JSON String.
 */
private val moshi = Moshi.Builder().build()

/**
 * Internal adapter for serializing response error list into JSON String.
 */
private val errorListJsonAdapter = moshi.adapter<List<ResponseError>>(
    Types.newParameterizedType(List::class.java, ResponseError::class.java)
)

/**
 * Convenience property to check if the response header code indicates success or not.
 */
internal val DataResponse.isSuccess
    /**
     * Success means the header code is exactly 0. Any other value, negative ones included, counts
     * as failure, and toError then reports the first error's code and description with the whole
     * list kept as JSON.
     */
    inline get() = header.code == 0

/**
 * Converts the list of [ResponseError] objects contained within the [DataResponse] object into an [Error] object.
 * if or only if [DataResponse.isSuccess] returns `false`.
 *
 * If [DataResponse.isSuccess] returns `true`, then the result of calling this method must be treated as `undefined`.
 */
internal fun List<ResponseError>.toError(): Error =
    if (isNotEmpty()) {
        // get first one of the error list and convert all of the error objects to a JSON representation
        Error(first().code, first().description, errorListJsonAdapter.toJson(this))
    } else {
        // if error list is empty then use a default error type
        Error(261, "No Error Objects Found")
    }
