/*
 * Holds the library version as constants, and @Keep stops shrinkers from removing the object.
 */
package com.ixletor.vstb7.player.triton

import androidx.annotation.Keep

/**
 * Version information of the Triton Player library
 */
@Keep
internal object TritonPlayerLibraryInfo {

    const val VERSION: String = "7.1.57"

    internal const val VERSION_SLASHY : String = "TritonPlayer/7.1.57"

    internal const val MAJOR_VERSION : Int = 7

    internal const val MINOR_VERSION : Int = 1

    internal const val PATCH_VERSION : Int = 57

    /**
     * Major*1000000 + minor*1000 + patch, so 7000000 + 1000 + 57.
     */
    internal const val VERSION_INT : Int = 7001057



}
