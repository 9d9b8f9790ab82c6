/*
 * Wraps an OkHttp response and converts its body once, in the constructor, into the requested
 * Type. Status, headers and message are read live from the response. Unit, String, ByteArray and
 * ResponseBody are handled directly; any other Type is read as text and parsed with Moshi. Any
 * exception during conversion leaves the constructor as a ResponseDeserializationException.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseBody
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.internal.FoundationInternals
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import okio.BufferedSource
import okhttp3.Response as InternalResponse
import okhttp3.ResponseBody as ResponseBodySource
import java.io.IOException
import java.lang.reflect.Type
import kotlin.reflect.KClass

@PublishedApi
internal class OkHttpResponseAdapter<ResponseBodyType : Any> : Response<ResponseBodyType> {

    private val internalResponse: InternalResponse
    /**
     * body stays uninitialized when OkHttp reports no body, and reading it then throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var body: ResponseBodyType

    override val code: Int
        get() = internalResponse.code

    override val headers: Map<String, String>
        get() = internalResponse.headers.toMap()

    override val message: String
        get() = internalResponse.message

    override val isSuccessful: Boolean
        get() = internalResponse.isSuccessful

    @PublishedApi
    internal constructor(internalResponse: InternalResponse, responseType: Type) {
        this.internalResponse = internalResponse
        // Every exception from conversion, including a ResponseDeserializationException, is
        // wrapped again with this message and the original as its cause.
        internalResponse.body?.let { responseBodyEntity ->
            try {
                this.body = convertFromOkHttpResponseBody<ResponseBodyType>(responseType, responseBodyEntity)
            } catch (e: Exception) {
                throw ResponseDeserializationException("error in reading response", e)
            }
        }
    }

    constructor(internalResponse: InternalResponse, responseClass: KClass<ResponseBodyType>): this(internalResponse, responseClass.java)

    private fun <T> convertFromJSONSource(type: Type, source: BufferedSource): T {
        return try {
            FoundationInternals.logger.trace { "type = $type" }
            // An IOException passes through unchanged, while a JsonDataException becomes a
            // ResponseDeserializationException; the constructor then wraps either one.
            moshiFromJson(type, source)
        } catch (ioEx: IOException) {
            FoundationInternals.logger.error { "IOException: ${ioEx.message}" }
            throw ioEx
        } catch (ex: JsonDataException) {
            FoundationInternals.logger.error { "JSONDataException: ${ex.message}" }
            throw ResponseDeserializationException("de-serialization failed", ex)
        }
    }

    private fun <T> convertFromOkHttpResponseBody(type: Type, responseBody: ResponseBodySource): T {
        // Void is rejected up front with IllegalArgumentException.
        require(type != Void::class.java) { "Nothing is not a valid serializable Type" }

        // The cast to T is unchecked, so a mismatch with the declared type shows up only where
        // body is used.
        val ret = when(type) {
            // For Unit the body is never read.
            Unit::class.java -> Unit.apply { logResponse("") }
            String::class.java -> responseBody.string().apply { logResponse(this) }
            ByteArray::class.java -> {
                val bytes = responseBody.bytes()
                // The bytes are decoded as UTF-8 only for the log; the returned array is
                // unchanged.
                logResponse(bytes.toString(Charsets.UTF_8))
                bytes
            }
            ResponseBody::class.java -> {
                // This branch does not consume the body; the wrapper receives the whole OkHttp
                // response.
                InternalResponseBody(internalResponse).apply { logResponse(this.toString()) }
            }
            else -> convertFromJSONSource(type, responseBody.source())
        } as T

        ret ?: throw ResponseDeserializationException("Response Body is null")

        return ret
    }

    private fun getJSONString(source: BufferedSource): String {
        // Lines are joined without separators. An IOException mid-read is logged and rethrown.
        val reader = source.inputStream().reader().buffered()

        // readLine strips line terminators, so pretty-printed JSON is parsed from one joined line;
        // raw newlines cannot occur inside JSON strings, so no content is lost. Closing the reader
        // in finally also closes the source.
        val stringBuilder = StringBuilder()

        try {
            do {
                val readStr = reader.readLine()?.apply {
                    stringBuilder.append(this)
                } ?: break
            } while (readStr != null)
        } catch (e: IOException) {
            FoundationInternals.logger.trace { e.toString() }
            throw e
        } finally {
            reader.close()
        }

        return stringBuilder.toString()
    }

    private fun <T> moshiFromJson(type: Type, source: BufferedSource): T {
        val jsonAdapter: JsonAdapter<T> = (Util.getMoshi().adapter(type))
        val responseBody = getJSONString(source)

        logResponse(responseBody)
        // fromJson returns null for the JSON literal null, which is reported as a failure.
        return jsonAdapter.fromJson(responseBody)
            ?: throw ResponseDeserializationException("Failed to un-marshal from JSON Source")
    }

    private fun logResponse(responseBody: String) {
        FoundationInternals.logger.trace { "$internalResponse\nResponse Body: $responseBody" }
    }
}
