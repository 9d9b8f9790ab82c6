/*
 * Exposes an OkHttp response's status code, headers, message and success flag through Response,
 * reading each live from the wrapped response, for calls with no body.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Response
import okhttp3.Response as InternalResponse

@PublishedApi
internal class OkHttpNoBodyResponseAdapter<ResponseBodyType : Any>( private val internalResponse: InternalResponse): Response<ResponseBodyType>{

    override val code: Int
        get() = internalResponse.code

    override val headers: Map<String, String>
        get() = internalResponse.headers.toMap()

    override val message: String
        get() = internalResponse.message

    override val isSuccessful: Boolean
        get() = internalResponse.isSuccessful

    /**
     * Always null, since this class never reads the OkHttp body.
     */
    override val body: ResponseBodyType?
        get() = null

}
