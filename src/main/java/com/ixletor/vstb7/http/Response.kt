package com.ixletor.vstb7.http

/**
 * A HTTP response with a [code], [message], [headers] and a [body].
 */
public interface Response<out RespBody> {

    /**
     * Returns the HTTP status code.
     */
    public val code: Int

    /**
     * Returns the HTTP status message.
     */
    public val message: String

    /**
     * Returns the HTTP headers for this response.
     */
    public val headers: Map<String, String>

    /**
     * Returns the server's response body of type [RespBody].
     */
    public val body: RespBody?

    /**
     * Returns true if the response code is successful.
     */
    public val isSuccessful: Boolean
}
