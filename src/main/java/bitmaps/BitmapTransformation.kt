/*
 * A bitmap edit applied in place, plus whether it needs alpha.
 */
package bitmaps

import android.graphics.Bitmap

interface BitmapTransformation {
  fun apply(bitmap: Bitmap)
  fun hasAlpha(): Boolean
}
