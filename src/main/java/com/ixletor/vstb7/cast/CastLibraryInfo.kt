/*
 * Publishes this library's name and version numbers as compile-time constants.
 */
package com.ixletor.vstb7.cast

import androidx.annotation.Keep

/**
 * Exposes version info of this library.
 */

@Keep
public object CastLibraryInfo {

    /**
     * The name of this product.
     */
    private const val LIBRARY_NAME = "FLCastLibrary";

    public const val MAJOR_VERSION = 7;
  
    public const val MINOR_VERSION = 1;
  
    public const val PATCH_VERSION = 57;
  
    /**
     * Example: 7 * 1000000 + 1 * 1000 + 57 = 7001057; the packing stays unambiguous only while
     * minor and patch stay below 1000.
     */
    public const val VERSION_INT = MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION;
  
    public const val VERSION = "${MAJOR_VERSION}.${MINOR_VERSION}.${PATCH_VERSION}";

    public const val VERSION_SLASHY: String = "$LIBRARY_NAME/$VERSION"

}
