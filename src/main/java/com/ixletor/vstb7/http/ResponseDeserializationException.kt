package com.ixletor.vstb7.http

import com.ixletor.vstb7.error.Error

/**
 * Thrown when a response could not be deserialized.
 */
public class ResponseDeserializationException(
    message: String,
    cause: Throwable? = null,
    errorfulCause: Error? = null
): HttpClientException(message, cause = cause, errorfulCause = errorfulCause)
