package com.ixletor.vstb7.player.ad.brightcove

import androidx.annotation.Keep

/**
 * A set of constants used publicly to notify on versionning
 */
@Keep
object BrightcoveAdsPlayerLibraryInfo {
    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 1
    const val PATCH_VERSION = 57
    const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
    const val VERSION_SLASHY = "BrightcoveAdsPlayer/${VERSION}"
    /**
     * For 7.1.57 this is 7001057. Ordering holds only while minor and patch stay below 1000.
     */
    const val VERSION_INT = MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION
}
