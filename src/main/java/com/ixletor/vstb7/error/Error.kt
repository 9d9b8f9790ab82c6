package com.ixletor.vstb7.error

/**
 * The error-code packs a category bit mask in the upper 16 bits and a component code in the lower
 * 16 bits.
 */
public interface Error {
  public fun getErrorCode(): Int

  /**
   * The error message.
   */
  public fun getErrorMessage(): String

  /**
   * This is a string representation of any context based information regarding the error
   * e.g Stacktrace, HTTP related information, System state, etc.
   */
  public fun getContextDescription(): String?

  /**
   * This may optionally provide the underlying error that caused this error to occur.
   */
  public fun getInternalError(): Error?

  /**
   * The component specific error-code. This is extracted from the last 2 bytes of the error-code.
   */
  public fun getComponentErrorCode(): Int

  /**
   * Helper function to check whether this error code belongs to a certain error category.
   * @param category an Integer. The category code must be one of the constants defined
   * in [ErrorCodes]
   * @return a boolean value. **True** if the full error-code (4bytes) belongs to a certain error
   * category
   */
  public fun doesBelongToCategory(@ErrorCodes.ErrorCategory category: Int): Boolean {
    // All bits of category must be set. For 0x00410005, both PLAYBACK (0x400000) and NETWORK
    // (0x10000) match. ERROR_CATEGORY_MASK_ALL matches only when all upper 16 bits are set.
    return (getErrorCode() and category) == category
  }

  public companion object {
    /**
     * Creates a simple [Error] with the given error-code, error message, context description and
     * underlying internal error.
     */
    @JvmStatic
    public fun create(
      errorCode: Int,
      errorMessage: String = "Unknown Error Occurred",
      contextDescription: String? = null,
      internalError: Error? = null
    ): Error {
      // Error here resolves to the top-level factory in ErrorUtils, so the result is a
      // SimpleError.
      return Error(
          errorCode,
          errorMessage,
          contextDescription,
          internalError
      )
    }

    /**
     * Creates a [ExceptionalError] from the given error-code, error message and underlying
     * exception. The context description will be set to the fully described [exception]'s
     * stack-trace.
     *
     * @param errorCode The error-code to set for this error
     * @param errorMessage The error-message to set for this message.
     * @param exception The [Exception] causing this [ExceptionalError]
     *
     * @see [ExceptionalError]
     */
    @JvmStatic
    public fun create(
      errorCode: Int,
      errorMessage: String = "Unknown Error Occurred",
      exception: Exception
    ): ExceptionalError {
      // Because exception has no default, this overload is chosen whenever an Exception is passed.
      return Error(errorCode, errorMessage, exception)
    }
  }
}
