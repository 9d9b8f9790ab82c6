/*
 * Applies an optional transformation to the bitmap held by an optional reference, and returns true
 * only when both are non-null and the edit has run.
 */
package bitmaps

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference as BitmapReference

object BitmapUtils {
  @JvmStatic
  fun applyTransformation(bitmapTransformation: BitmapTransformation?, bitmapReference: BitmapReference<Bitmap>?): Boolean {
    return bitmapTransformation?.let { transformation ->
      bitmapReference?.let { reference ->
        val bitmap = reference.get()
        // Alpha is only ever switched on here, never off.
        if (transformation.hasAlpha()) {
          bitmap.setHasAlpha(true)
        }
        transformation.apply(bitmap)
        true
      } ?: false
    } ?: false
  }
}
