package app.tv

import android.content.Context
import android.content.pm.PackageManager

/**
 * Detects whether the device declares the leanback (TV) system feature.
 */
object LeanbackDetector {
    /**
     * A null context or package manager yields false rather than throwing.
     */
    fun hasLeanbackFeature(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ?: false
    }
}
