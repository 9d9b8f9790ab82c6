/*
 * Publishes the library version as compile-time constants; the two string forms are built from the
 * three number parts.
 */
package com.ixletor.vstb7.bookmarks

import androidx.annotation.Keep

@Keep
object BookmarksServiceLibraryInfo {
    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 1
    const val PATCH_VERSION = 57

    @Suppress("VariableNaming")
    const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
    /**
     * A literal kept in step by hand: 7.1.57 gives 7*1,000,000 + 1*1,000 + 57.
     */
    const val VERSION_INT = 7_001_057
    const val VERSION_SLASHY = "BookmarksService/$VERSION"
}
