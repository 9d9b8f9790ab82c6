/*
 * Builds OkHttp requests behind the Request interface and turns typed bodies into OkHttp request
 * bodies. RequestBuilder keeps two OkHttp builders: one for the URL, fed by url, pathSegment and
 * the query methods, and one for method, headers and body. build joins them, logs the result and
 * wraps it with the last typed body given. convertToOkHttpRequestBody picks an encoding by the
 * body's runtime type and falls back to Moshi JSON using the builder's Type.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.FormRequestBody
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.internal.FoundationInternals
import com.squareup.moshi.JsonAdapter
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request as InternalRequest
import okhttp3.RequestBody as InternalRequestBody
import java.lang.reflect.Type
import java.net.URL
import kotlin.reflect.KClass

@PublishedApi
internal class OkHttpRequestAdapter<RequestBody : Any> private constructor(
        internal val internalRequest: InternalRequest,
        override val body: RequestBody?
) : Request<RequestBody> {

    override val url: URL = internalRequest.url.toUrl()

    override val method: String = internalRequest.method

    override val headers: Map<String, String> = internalRequest.headers.toMap()

    /**
     * requestType is the Type handed to Moshi for bodies that are not Unit, String, ByteArray,
     * BufferedSource or FormRequestBody.
     */
    class RequestBuilder<ReqBody : Any>(
        private val requestType: Type
    ) : Request.Builder<ReqBody>{
        @PublishedApi
        internal constructor(requestClass: KClass<ReqBody>): this(requestType = requestClass.java)

        private val requestBuilder = InternalRequest.Builder()
        private var requestBody: ReqBody? = null
        // url() replaces this builder wholesale, so path segments and query parameters added
        // before url() are dropped; call url() first.
        private var urlBuilder = HttpUrl.Builder()

        override fun addQueryParam(
            name: String,
            value: String?,
            alreadyEncoded:Boolean
        ): RequestBuilder<ReqBody> {
            // With alreadyEncoded true, the name and value go in as given; otherwise OkHttp
            // percent-encodes them.
            if (alreadyEncoded){
                urlBuilder.addEncodedQueryParameter(name,value)
            } else {
                urlBuilder.addQueryParameter(name,value)
            }
            return this
        }

        // A fresh HttpUrl.Builder has no scheme or host, and OkHttp throws when building it, so
        // url() must be called before build().
        override fun build(): OkHttpRequestAdapter<ReqBody> {
            //Its important to set the url in the Requestbuilder before building it
            requestBuilder.url(urlBuilder.build())
            val request = requestBuilder.build()
            logRequest(request)
            // The adapter keeps the typed body from the last post, put or delete call next to the
            // OkHttp request.
            return OkHttpRequestAdapter(request, requestBody)
        }

        // A null body sends DELETE without a body and resets requestBody to null.
        override fun delete(body: ReqBody?):RequestBuilder<ReqBody> {
            requestBody = body
            requestBuilder.delete(body?.convertToOkHttpRequestBody(requestType))
            return this
        }

        override fun get():RequestBuilder<ReqBody> {
            // OkHttp's get() drops the request body, but requestBody keeps any earlier value, so
            // it still reaches the log and the adapter; head() behaves the same.
            requestBuilder.get()
            return this
        }

        override fun head(): RequestBuilder<ReqBody> {
            requestBuilder.head()
            return this
        }

        override fun header(
            name: String,
            value: String
        ): RequestBuilder<ReqBody> {
            // addHeader appends, so giving the same name twice produces two header lines.
            requestBuilder.addHeader(name, value)
            return this
        }

        override fun headers(headers: Map<String, String>): RequestBuilder<ReqBody> {
            headers.forEach { (name, value) -> requestBuilder.addHeader(name, value) }
            return this
        }

        override fun pathSegment(path: String): RequestBuilder<ReqBody> {
            // addPathSegments splits on '/', so "a/b" appends the segments a and b.
            urlBuilder.addPathSegments(path)
            return this
        }

        override fun post(body: ReqBody):RequestBuilder<ReqBody> {
            requestBody = body
            requestBuilder.post(body.convertToOkHttpRequestBody(requestType))
            return this
        }

        override fun put(body: ReqBody): RequestBuilder<ReqBody> {
            requestBody = body
            requestBuilder.put(body.convertToOkHttpRequestBody(requestType))
            return this
        }

        override fun queryParameters(
            params: Map<String, String>,
            alreadyEncoded: Boolean
        ): RequestBuilder<ReqBody> {
            params.forEach {
                addQueryParam(it.key, it.value, alreadyEncoded)
            }
            return this
        }

        override fun url(url: String):RequestBuilder<ReqBody> {
            // toHttpUrl throws IllegalArgumentException for a string that is not a valid http or
            // https URL.
            this.urlBuilder = url.toHttpUrl().newBuilder()
            return this
        }

        private fun logRequest(request: InternalRequest) {
            FoundationInternals.logger.trace { "$request\nRequest Body: $requestBody"}
        }
    }

}


/**
 * Unit gives an empty body, and a String becomes its UTF-8 bytes with no content type. Any other
 * object is serialized by a Moshi adapter for the given type, not for its runtime class.
 */
@PublishedApi
internal fun <T> T.convertToOkHttpRequestBody(type: Type) = when (this) {
    is Unit -> toEmptyOkHttpRequestBody()
    is String -> toOkHttpRequestBody()
    is ByteArray -> toOkHttpRequestBody()
    is BufferedSource -> toOkHttpRequestBody()
    is FormRequestBody -> toOkHttpFormRequestBody()
    else -> toOkHttpRequestBody(Util.getMoshi().adapter(type), value = this)
}

private fun toEmptyOkHttpRequestBody(mediaType: MediaType? = null): InternalRequestBody {
    return object : InternalRequestBody() {
        override fun contentType() = mediaType
        override fun contentLength(): Long = 0L
        override fun writeTo(sink: BufferedSink) {
            // no op
        }
    }
}

private fun FormRequestBody.toOkHttpFormRequestBody(): InternalRequestBody {
    val builder = FormBody.Builder()
    // A form with no fields fails with IllegalArgumentException.
    require(count > 0)

    // Fields are added in index order; an encoded field goes in as is, and OkHttp form-encodes the
    // rest.
    repeat(count) { index ->
        val (name, value) = formFieldEntryAt(index)
        val encoded = isFormFieldEncoded(index)

        if (encoded) {
            builder.addEncoded(name, value)
        } else {
            builder.add(name, value)
        }
    }

    return builder.build()
}

/**
 * Each send serializes the value twice: once into a throwaway buffer to measure contentLength and
 * once in writeTo.
 */
private fun <T> toOkHttpRequestBody(
    adapter: JsonAdapter<T>,
    mediaType: MediaType? = "application/json".toMediaType(),
    value: T
): InternalRequestBody = object : InternalRequestBody() {
    override fun contentType() = mediaType

    override fun writeTo(sink: BufferedSink) {
        adapter.toJson(sink, value)
    }

    override fun contentLength(): Long {
        // A serialization failure while measuring yields -1, which OkHttp treats as an unknown
        // length.
        return try {
            val buffer = Buffer()
            adapter.toJson(buffer, value)
            val contentLength = buffer.size
            buffer.close()
            contentLength
        } catch (e: Throwable) {
            -1L
        }
    }
}

private fun String.toOkHttpRequestBody(
    mediaType: MediaType? = null
): InternalRequestBody {
    var type = mediaType

    var charset = Charsets.UTF_8
    // Callers here pass the default null, so the charset stays UTF-8 and no content type is set; a
    // media type such as text/plain without a charset would become text/plain; charset=utf-8.
    if (mediaType != null) {
        val mediaTypeCharset = mediaType.charset()
        if (mediaTypeCharset == null) {
            type = "$mediaType; charset=utf-8".toMediaType()
        } else {
            charset = mediaTypeCharset
        }
    }

    val bytes = toByteArray(charset)
    return bytes.toOkHttpRequestBody(type, 0, bytes.size)
}

private fun BufferedSource.toOkHttpRequestBody(
    mediaType: MediaType? = null,
    byteCount: Long = -1L
): InternalRequestBody {
    return object : InternalRequestBody() {
        override fun contentType() = mediaType

        /**
         * Without a contentLength override, the length is unknown. The source is read fully, or up
         * to byteCount bytes, during writeTo, so a second write finds it already consumed.
         */
        override fun writeTo(sink: BufferedSink) {
            when {
                byteCount < 0 -> sink.write(readByteString())
                else -> sink.write(readByteString(byteCount))
            }
        }
    }
}

private fun ByteArray.toOkHttpRequestBody(
    mediaType: MediaType? = null,
    offset: Int = 0,
    byteCount: Int = size
): InternalRequestBody {
    // The body reports byteCount as its length and writes that slice of this array starting at
    // offset.
    Util.checkOffsetAndCount(size.toLong(), offset.toLong(), byteCount.toLong())
    return object : InternalRequestBody() {
        override fun contentType() = mediaType
        override fun contentLength(): Long = byteCount.toLong()
        override fun writeTo(sink: BufferedSink) {
            sink.write(this@toOkHttpRequestBody, offset, byteCount)
        }
    }
}
