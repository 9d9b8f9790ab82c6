package com.ixletor.vstb7.favourites

import androidx.annotation.Keep

/**
 * Static structure containing versioning details of the library that implements and provides a [FavouritesService].
 *
 * This is primarily for display purposes.
 */
@Keep
object FavouritesServiceLibraryInfo {
    /** The major version number for this library. */
    const val MAJOR_VERSION: Int = 7

    /** The minor version number for this library. */
    const val MINOR_VERSION: Int = 1

    /** The patch version number for this library. */
    const val PATCH_VERSION: Int = 57

    /** The complete version string for this library. */
    const val VERSION: String = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"

    /** The complete version of this library as a single integer. */
    const val VERSION_INT: Int = (MAJOR_VERSION * 1_000_000) + (MINOR_VERSION * 1_000) + PATCH_VERSION

    /** The complete slashy version string for this library and its version. */
    const val VERSION_SLASHY: String = "FavouritesService/$VERSION"
}
