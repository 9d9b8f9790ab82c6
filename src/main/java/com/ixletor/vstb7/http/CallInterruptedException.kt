package com.ixletor.vstb7.http

import com.ixletor.vstb7.error.Error

/**
 * Exception thrown when the current call is cancelled.
 */
public class CallInterruptedException(
    message: String?,
    cause: Throwable? = null,
    error: Error? = null
) : HttpClientException(message, cause, error)
