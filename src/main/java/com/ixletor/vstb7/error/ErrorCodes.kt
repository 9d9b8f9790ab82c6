package com.ixletor.vstb7.error

import androidx.annotation.IntDef

/**
 * Common error codes
 * This is V-Stb Suite's class for associating all possible error-codes.
 * The error-code is split into two parts (4bytes);<br></br>
 * 1st 2 bytes represent the [ErrorCategory] which can be one of the following;
 *
 * 1. [.ERROR_CATEGORY_MASK_INTERNAL]
 * 2. [.ERROR_CATEGORY_MASK_VALIDATION]
 * 3. [.ERROR_CATEGORY_MASK_SECURITY]
 * 4. [.ERROR_CATEGORY_MASK_PLAYBACK]
 * 5. [.ERROR_CATEGORY_MASK_DOWNLOAD]
 * 6. [.ERROR_CATEGORY_MASK_ANALYTICS]
 * 7. [.ERROR_CATEGORY_MASK_THIRDPARTY]
 * 8. [.ERROR_CATEGORY_MASK_SERVER]
 * 9. [.ERROR_CATEGORY_MASK_NETWORK]
 *
 * 2nd 2 bytes represent a component-specific error-code.
 */

object ErrorCodes {
  /**
   * Kept at runtime so the category constraint is visible through reflection as well as to lint.
   */
  @Retention(AnnotationRetention.RUNTIME)
  @IntDef(ERROR_CATEGORY_MASK_INTERNAL, ERROR_CATEGORY_MASK_VALIDATION, ERROR_CATEGORY_MASK_THIRDPARTY,
    ERROR_CATEGORY_MASK_SECURITY, ERROR_CATEGORY_MASK_PLAYBACK,
    ERROR_CATEGORY_MASK_DOWNLOAD, ERROR_CATEGORY_MASK_ANALYTICS, ERROR_CATEGORY_MASK_NETWORK, ERROR_CATEGORY_MASK_SERVER,
    ERROR_CATEGORY_MASK_ALL)
  public annotation class ErrorCategory

  /**
   * Internal Error.
   * Indicates that the error occurred within the V-Stb Suite. These errors usually happen due to
   * unexpected behavior or usage of internals (private/internal members) of the V-Stb Suite.
   */
  public const val ERROR_CATEGORY_MASK_INTERNAL = 0x0100000
  /**
   * Validation Error.
   * Invalid or missing parameters/members for DTOs creation/configuration:
   * 1. Validating Url
   * 2. config provided in Constructor/init method is not provided.
   */
  public const val ERROR_CATEGORY_MASK_VALIDATION = 0x0080000
  /** Security Error which occurs during Authorisation etc  */
  public const val ERROR_CATEGORY_MASK_SECURITY = 0x0200000
  /** Playback Error  */
  public const val ERROR_CATEGORY_MASK_PLAYBACK = 0x0400000
  /** Download Error  */
  public const val ERROR_CATEGORY_MASK_DOWNLOAD = 0x0800000
  /** Analytics Error  */
  public const val ERROR_CATEGORY_MASK_ANALYTICS = 0x1000000
  /**
   * Third-party Error.
   * These happen mostly due to the usage of external libraries.
   * They can be due to `Exception` being thrown or an unexpected behavior when using these libraries.
   */
  public const val ERROR_CATEGORY_MASK_THIRDPARTY = 0x0040000
  /**
   * Server Error.
   * These errors mostly occur due to the usage of HYBRID/ONLINE services.
   */
  public const val ERROR_CATEGORY_MASK_SERVER = 0x0020000
  /**
   * Network Error.
   * This category includes any connection-related or input/output related errors.
   */
  public const val ERROR_CATEGORY_MASK_NETWORK = 0x0010000
  /**
   * All categories of errors.
   * Indicates that all categories are required.
   */
  public const val ERROR_CATEGORY_MASK_ALL = 0xFFFF0000.toInt()
}
