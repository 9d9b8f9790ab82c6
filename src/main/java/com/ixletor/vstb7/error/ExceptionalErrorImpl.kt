/*
 * Implements ExceptionalError by holding an error code, a message, the causing exception and an
 * optional nested Error. The context description is not stored. It is derived from the exception's
 * stack trace on each call. toString combines all of these values into one bracketed line.
 */
package com.ixletor.vstb7.error

import com.ixletor.vstb7.util.stackTraceString

internal class ExceptionalErrorImpl(
  private val errorCode: Int,
  private val errorMessage: String = "Unknown Error Occurred",
  private val internalException: Exception,
  private val internalError: Error? = null
) : ExceptionalError {

  override fun getErrorCode(): Int {
    return errorCode
  }

  override fun getErrorMessage(): String {
    return errorMessage
  }

  override fun getContextDescription(): String? {
    return internalException.stackTraceString()
  }

  override fun getInternalError(): Error? {
    return internalError
  }

  override fun getInternalException(): Exception {
    return internalException
  }

  /**
   * Keeps only the low 16 bits and drops the category bits. For example, 0x0410005 yields 0x0005.
   */
  override fun getComponentErrorCode(): Int {
    return 0xffff and errorCode
  }

  override fun toString(): String {
    val builder = StringBuilder()
    builder.append("[ ")
        .append("errorCode: ").append(errorCode).append(", ")
        .append("errorMessage: ").append(errorMessage).append(", ")
        .append("internalException: ").append(internalException)
    if (getContextDescription() != null) {
      builder.append(", ")
          .append("contextDescription: ").append(getContextDescription())
    }
    // A nested error is rendered through its own toString, so a chain of errors prints as nested
    // brackets.
    if (internalError != null) {
      builder.append(", ")
          .append("internalError: ").append(internalError.toString())
    }
    builder.append(" ]")
    return builder.toString()
  }
}
