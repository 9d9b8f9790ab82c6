/*
 * Turns an error payload from an HTTP call into an HttpClientException. The payload is read as
 * text, and a regex routes it to one of two Moshi models. A header-style error becomes a
 * CallInterruptedException with the header message and its first listed error. A proxy-style error
 * becomes one with its code and errorCode. Failures on the way, including a thrown
 * ResponseDeserializationException, are caught and returned, not thrown.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.EdgeServiceError
import com.ixletor.vstb7.http.EdgeServiceProxyError
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.ResponseDeserializationException

internal class OkHttpErrorHandler {

    //this function will convert the errorResponse to Call Interrupted Exception, or to a deserialization exception when it can't be parsed.
    internal fun errorResponseConversion(errorResponse: Any): HttpClientException {

        // Kotlin's String constructor decodes a ByteArray as UTF-8; any other payload type falls
        // back to toString().
        val errorBody = if (errorResponse is ByteArray) String(errorResponse) else errorResponse.toString()

        try {

            // If the text contains a "header" key, it is parsed as EdgeServiceError.
            // Otherwise it is parsed as EdgeServiceProxyError.
            return if (Regex("\"header\"\\s*:").containsMatchIn(errorBody)) {
                val edgeServicesError: EdgeServiceError? =
                    Util.getMoshi().adapter(EdgeServiceError::class.java).fromJson(errorBody)
                // When the parsed object or its header is null, the exception is returned here
                // directly rather than through the catch.
                val header = edgeServicesError?.header
                    ?: return ResponseDeserializationException("Failed to deserialize Edge Service Response: $errorBody")
                val message: String? = header.message

                var error: Error? = null
                val errors = header.errors
                // Only the first entry is kept; a null or empty list leaves error null.
                if (!errors.isNullOrEmpty()) {
                    // If converting the code throws, the catch below turns that failure into a
                    // ResponseDeserializationException.
                    error = errors[0].let { Error(it.code.toInt(), it.description) }
                }
                CallInterruptedException(message = message, error = error)

            } else {
                val edgeServiceProxyError: EdgeServiceProxyError? =
                    Util.getMoshi().adapter(EdgeServiceProxyError::class.java).fromJson(errorBody)

                edgeServiceProxyError?.let {
                    // The proxy error's code string becomes the exception message, while errorCode
                    // and message fill the Error.
                    val message = it.code
                    val error: Error = with(it) {
                        Error(errorCode, it.message)
                    }
                    CallInterruptedException(message = message, error = error)
                } ?: kotlin.run {
                    // This is thrown rather than returned, so the catch rebuilds it from this
                    // message.
                    throw ResponseDeserializationException("Failed to deserialize Edge Service Response: $errorBody")
                }
            }

        } catch (e: Exception) {
            return ResponseDeserializationException(
                message = e.message ?: "Failed to deserialize Edge Service Response: $errorBody"
            )
        }

    }
}
