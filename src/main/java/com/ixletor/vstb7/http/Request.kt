package com.ixletor.vstb7.http

import java.net.URL

/**
 * A HTTP request with a [url], [method], [headers] and an optional [body].
 */
public interface Request<out RequestBody> {

    /**
     * Returns this request's URL.
     */
    public val url: URL

    /**
     * Returns this request's HTTP method.
     */
    public val method: String

    /**
     * Returns this request's HTTP headers as a key value based map.
     */
    public val headers: Map<String, String>

    /**
     * Returns this request's body of type [RequestBody].
     */
    public val body: RequestBody?

    /**
     * Builds instances of [Request].
     */
    public interface Builder<ReqBody> {

        /**
         * Sets the request's URL from a full [url] string.
         */
        public fun url(url: String): Builder<ReqBody>

        /**
         * Sets the request's HTTP header [name] to [value].
         */
        public fun header(name: String, value: String): Builder<ReqBody>

        /**
         * Sets the request's HTTP headers from a key-value based [headers] map.
         */
        public fun headers(headers: Map<String, String>): Builder<ReqBody>

        /**
         * Appends a [path] segment to the request's URL.
         */
        public fun pathSegment(path: String): Builder<ReqBody>

        /**
         * Appends a query parameter [name] with [value] to the request's URL.
         *
         * @param alreadyEncoded whether [name] and [value] are already encoded; false by default.
         */
        public fun addQueryParam(name: String, value: String?, alreadyEncoded: Boolean = false): Builder<ReqBody>

        /**
         * Appends the query parameters in [params] to the request's URL.
         *
         * @param alreadyEncoded whether the parameters are already encoded; false by default.
         */
        public fun queryParameters(params: Map<String, String>, alreadyEncoded: Boolean = false): Builder<ReqBody>

        /**
         * Sets the request's HTTP method to 'POST' along with the [body] as its payload.
         */
        public fun post(body: ReqBody): Builder<ReqBody>

        /**
         * Sets the request's HTTP method to 'PUT' along with the [body] as its payload.
         */
        public fun put(body: ReqBody): Builder<ReqBody>

        /**
         * Sets the request's HTTP method to 'GET'.
         */
        public fun get(): Builder<ReqBody>

        /**
         * Sets the request's HTTP method to 'HEAD'.
         */
        public fun head(): Builder<ReqBody>

        /**
         * Sets the request's HTTP method to 'DELETE' along with the [body] as its payload.
         */
        public fun delete(body: ReqBody?): Builder<ReqBody>

        /**
         * Builds the request from the values set on this builder.
         */
        public fun build(): Request<ReqBody>
    }

    /**
     * These are the method names as sent in the request line. HTTP method names are
     * case-sensitive, so they must stay upper case. The builder's get(), post(), put(), delete()
     * and head() set the matching method.
     */
    public companion object {
        public const val METHOD_GET: String = "GET"

        public const val METHOD_POST: String = "POST"

        public const val METHOD_PUT: String = "PUT"

        public const val METHOD_DELETE: String = "DELETE"

        public const val METHOD_HEAD: String = "HEAD"
    }
}
