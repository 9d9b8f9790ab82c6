/*
 * Sealed base for HTTP client failures, carrying an optional message, throwable cause and domain
 * Error. toString prints these inside brackets and leaves out absent causes.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.util.stackTraceString

sealed class HttpClientException constructor(
    override val message: String?,
    override val cause: Throwable? = null,
    val errorfulCause: Error? = null
) : Exception() {
    override fun toString(): String = with(StringBuilder()) {
        append("[ ")
        append("message= ")
        append(message)
        // Qualified this is needed inside with; the local copy allows the smart cast on the open
        // cause property.
        val cause = this@HttpClientException.cause
        if (cause != null) {
            append(", ")
            append("cause= ")
            append(cause.stackTraceString())
        }
        if (errorfulCause != null) {
            append(", ")
            append("erroneousCause= ")
            append(errorfulCause.toString())
        }
        append(" ]")
        // This calls StringBuilder's toString, not the exception's, which avoids recursion.
        return@with toString()
    }
}
