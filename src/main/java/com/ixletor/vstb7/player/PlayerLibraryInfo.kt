/*
 * Publishes the player library version; VERSION_INT packs major*1000000+minor*1000+patch, giving
 * 7001057.
 */
package com.ixletor.vstb7.player

import androidx.annotation.Keep

@Keep
object PlayerLibraryInfo {
    const val VERSION = "7.1.57"
    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 1
    const val PATCH_VERSION = 57
    const val VERSION_INT = MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION

    const val VERSION_SLASHY = "Player/7.1.57"
}
