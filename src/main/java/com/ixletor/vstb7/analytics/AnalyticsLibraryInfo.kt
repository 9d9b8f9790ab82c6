/*
 * Exposes the library version as separate parts, a packed integer and two strings, all
 * compile-time constants.
 */
package com.ixletor.vstb7.analytics

import androidx.annotation.Keep

@Keep
object AnalyticsLibraryInfo {
    private const val LIBRARY_NAME = "FLAnalyticsLibrary"

    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 1
    const val PATCH_VERSION = 57

    /**
     * Here this gives 7,001,057; minor and patch must stay below 1000 or they overlap the next
     * part.
     */
    const val VERSION_INT: Int = (MAJOR_VERSION * 1_000_000) + (MINOR_VERSION * 1_000) + PATCH_VERSION

    const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
    const val VERSION_SLASHY = "$LIBRARY_NAME/$VERSION"
}
