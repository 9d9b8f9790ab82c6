package com.ixletor.vstb7.http

import java.io.InputStream

/**
 * A server's response body.
 */
public interface ResponseBody {

    /**
     * Returns the server response body's Content-Type as a MIME type.
     */
    public fun contentType(): String

    /**
     * Returns the size of the server response body in bytes.
     */
    public fun contentLength(): Long

    /**
     * Returns the server response body's content as a [java.io.InputStream].
     */
    public fun byteStream(): InputStream?

    /**
     * Returns the server response body's content as a byte array.
     */
    public fun bytes(): ByteArray?
}
