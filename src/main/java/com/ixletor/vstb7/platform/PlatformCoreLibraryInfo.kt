/*
 * Exposes the library version as compile-time constants, kept by Android code shrinking through
 * the Keep annotation.
 */
package com.ixletor.vstb7.platform

import androidx.annotation.Keep

@Keep
public object PlatformCoreLibraryInfo {
    public const val MAJOR_VERSION: Int = 7
    public const val MINOR_VERSION: Int = 1
    public const val PATCH_VERSION: Int = 57
    public const val VERSION: String = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
    /**
     * Packs major, minor and patch as 7*1000000 + 1*1000 + 57 = 7001057.
     */
    public const val VERSION_INT: Int = 7001057
    public const val VERSION_SLASHY: String = "PlatformCore/$VERSION"
}
