package com.ixletor.vstb7.platform.player

import androidx.annotation.Keep

/**
 * Keep stops shrinking from stripping or renaming this object. Keep the constants consistent, so
 * 7.1.57 gives VERSION_INT 7_001_057.
 */
@Keep
object PlatformPlayerLibraryInfo {
    /**
     * The version of this library in `MAJOR.MINOR.PATCH` format.
     */
    const val VERSION = "7.1.57"

    /**
     * The version of this library, as a human readable string.
     */
    const val VERSION_SLASHY = "PlatformPlayer/7.1.57"

    /**
     * The version of this library as an integer, in `MAJOR_VERSION * 1_000_000 + MINOR_VERSION * 1_000 + PATCH_VERSION` format.
     * For example, version 1.2.3 would be 1_002_003.
     */
    const val VERSION_INT = 7_001_057

    /**
     * The major version of this library.
     */
    const val MAJOR_VERSION = 7

    /**
     * The minor version of this library.
     */
    const val MINOR_VERSION = 1

    /**
     * The patch version of this library.
     */
    const val PATCH_VERSION = 57
}
