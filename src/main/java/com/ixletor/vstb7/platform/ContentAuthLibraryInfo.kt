package com.ixletor.vstb7.platform

import androidx.annotation.Keep

/**
 * [Internal Use] An internally used information object where version details are defined.
 */
@Keep
internal object ContentAuthLibraryInfo {
    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 1
    const val PATCH_VERSION = 57
    const val VERSION = "7.$MINOR_VERSION.$PATCH_VERSION"
    /**
     * MINOR_VERSION and PATCH_VERSION must stay below 1000 or the parts overlap. For example,
     * 7.1.57 gives 7*1000000 + 1*1000 + 57 = 7001057.
     */
    const val VERSION_INT = (MAJOR_VERSION * 1000000) + (MINOR_VERSION * 1000) + PATCH_VERSION
    const val VERSION_SLASHY = "ContentAuth/$VERSION"
}
