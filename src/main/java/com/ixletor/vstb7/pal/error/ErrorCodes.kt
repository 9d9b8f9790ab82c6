/*
 * Holds the numeric code reported when a PAL session fails to initialize.
 */
package com.ixletor.vstb7.pal.error

internal object ErrorCodes {
   const val SESSION_INIT_FAILURE: Int = 0x0501
}
