/*
 * Holds the library's version constants. @Keep stops shrinking tools from removing them.
 */
package com.ixletor.vstb7.streamconcurrency

import androidx.annotation.Keep

@Keep
object StreamConcurrencyLibraryInfo {
    const val VERSION = "7.1.57"
    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 1
    const val PATCH_VERSION = 57

    /**
     * The version packed into one int: 7*1000000 + 1*1000 + 57 = 7001057.
     */
    const val VERSION_INT = MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION
    const val VERSION_SLASHY = "Streamconcurrency/7.1.57"
}
