/*
 * Adapts an OkHttp Response to the library's ResponseBody, giving empty bytes, a length of -1 or
 * the text "null" when the response carries no body.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.ResponseBody
import java.io.ByteArrayInputStream
import java.io.InputStream
import okhttp3.Response

internal class InternalResponseBody(private val internalResponse: Response): ResponseBody {
    private var bytes: ByteArray? = null

    override fun byteStream(): InputStream {
        return internalResponse.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
    }

    // The body can only be read once, so the bytes are cached after the first read.
    override fun bytes(): ByteArray {
        var localBytes = bytes ?: internalResponse.body?.bytes() ?: ByteArray(0)
        bytes = localBytes

        return localBytes
    }

    override fun contentLength(): Long = internalResponse.body?.contentLength() ?: -1

    /**
     * A missing body or content type is interpolated into the template, so it yields the string
     * "null" rather than failing.
     */
    override fun contentType(): String = "${internalResponse.body?.contentType()}"

    override fun toString(): String {
        val contentTypeMsg = "contentType= ${contentType()}, "
        val contentLengthMsg = "contentLength= ${contentLength()}, "
        // Goes through bytes(), so printing the object reads and caches the whole body.
        val bodyMsg = "body= ${String(bytes(), Charsets.UTF_8)} "
        return "{" + contentTypeMsg + contentLengthMsg + bodyMsg + "}"
    }
}
