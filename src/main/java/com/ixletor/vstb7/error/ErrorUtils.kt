/*
 * Top-level Error factory functions build the two concrete error types, and an extension formats
 * an error code as hex. JvmName exposes these functions to Java as static methods of ErrorUtils.
 */
@file:JvmName("ErrorUtils")

package com.ixletor.vstb7.error

import com.ixletor.vstb7.util.hexString

public const val UNKNOWN_ERROR: String = "Unknown Error Occurred"

public fun Error(errorCode: Int,
          errorMessage: String = "Unknown Error Occurred",
          contextDescription: String? = null,
          internalError: Error? = null): Error =
    SimpleError(errorCode = errorCode,
        errorMessage = errorMessage,
        internalError = internalError,
        contextDescription = contextDescription)

/**
 * This overload takes no internalError, so the error it returns has a null getInternalError().
 */
public fun Error(errorCode: Int,
          errorMessage: String = "Unknown Error Occurred",
          exception: Exception): ExceptionalError =
    ExceptionalErrorImpl(errorCode = errorCode,
        errorMessage = errorMessage,
        internalException = exception)

/**
 * Extension utility converts the integer errorcode to a Hex String
 */
public fun Error.hexErrorCode(): String {
  return getErrorCode().hexString()
}
