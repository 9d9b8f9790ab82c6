package com.ixletor.vstb7.pal

import androidx.annotation.Keep

@Keep
public object PALLibraryInfo {
   private const val LIBRARY_NAME = "FLAdvertisingPAL"

   public const val MAJOR_VERSION: Int = 7

   public const val MINOR_VERSION: Int = 1

   /**
    * VERSION_INT packs the parts as 7 * 1000000 + 1 * 1000 + 57 = 7001057.
    */
   public const val PATCH_VERSION: Int = 57

   /**
    * Version of this library
    */
   public const val VERSION: String = "${MAJOR_VERSION}.${MINOR_VERSION}.${PATCH_VERSION}"

   /**
    * With the values above this reads "FLAdvertisingPAL/7.1.57".
    */
   public const val VERSION_SLASHY: String = "$LIBRARY_NAME/$VERSION"

   /**
    * Version of this library as a single number
    */
   public const val VERSION_INT: Int = MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION
}
