/*
 * Plain Error implementation that returns each constructor value unchanged; only the component
 * code is derived. toString always lists the code and message, and adds context and nested error
 * only when they are non-null.
 */
package com.ixletor.vstb7.error

internal class SimpleError(
  private val errorCode: Int,
  private val errorMessage: String,
  private val internalError: Error?,
  private val contextDescription: String?
) : Error {
  override fun getErrorCode(): Int {
    return errorCode
  }

  override fun getErrorMessage(): String {
    return errorMessage
  }

  override fun getContextDescription(): String? {
    return contextDescription
  }

  override fun getInternalError(): Error? {
    return internalError
  }

  /**
   * Masks off the category bits. For example, 0x0080003 yields 3.
   */
  override fun getComponentErrorCode(): Int {
    return 0xffff and errorCode
  }

  override fun toString(): String {
    val builder = StringBuilder()
    builder.append("[ ")
        .append("errorCode: ").append(errorCode).append(", ")
        .append("errorMessage: ").append(errorMessage)
    if (contextDescription != null) {
      builder.append(", ")
          .append("contextDescription: ").append(contextDescription)
    }
    // Nested errors print through their own toString, producing nested brackets.
    if (internalError != null) {
      builder.append(", ")
          .append("internalError: ").append(internalError.toString())
    }
    builder.append(" ]")
    return builder.toString()
  }

}
