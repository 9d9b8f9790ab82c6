package com.ixletor.vstb7.player.ima

import androidx.annotation.Keep

/**
 * Library information for the IMA library.
 */
@Keep
internal object AdsImaLibraryInfo {
    /** The library major version number */
    internal const val MAJOR_VERSION = 7

    /** The library minor version number */
    internal const val MINOR_VERSION = 1

    /** The library patch version number */
    internal const val PATCH_VERSION = 57

    /** The library version as a string, e.g. "7.0.0" */
    internal const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"

    /** The library version and name for use as a user agent */
    internal const val VERSION_SLASHY = "QpIma/$VERSION"

    /** The library version as an integer, e.g 7001057 for version 7.1.57 */
    internal const val VERSION_INT = MAJOR_VERSION * 1000000 +
            MINOR_VERSION * 1000 +
            PATCH_VERSION
}
