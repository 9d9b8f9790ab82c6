package com.ixletor.vstb7.cache

import android.graphics.Bitmap

/**
 * A bitmap together with the compress format and quality to use for it.
 */
public data class BitmapInfo(
  val bitmap: Bitmap,
  val compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
  val quality: Int = 100
)
