/*
 * Sorts the running device into one display label using package-manager features, the screen
 * configuration and Build values. deviceType tests the predicates top to bottom, and the first
 * match decides the label.
 */
package adapter

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

internal class DeviceTypeDetector(private val context: Context) {

    fun isTv(): Boolean {
        // A device counts as a TV if it declares either the leanback feature or the television
        // feature.
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    fun isFireTv(): Boolean =
        context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    /**
     * Exact, case-sensitive match on a single model string.
     */
    fun isFireTvStick(): Boolean =
        Build.MODEL.equals("AFTN")

    fun isFoldable(): Boolean {
        // All four conditions must hold: API level R or later, smallest width of at least 600dp, a
        // size class of exactly LARGE, and a hinge-angle sensor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                (context.resources.configuration.smallestScreenWidthDp >= 600) &&
                ((context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) &&
                (context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE))
    }

    /**
     * Manufacturer comparison ignores case, so "google" also matches.
     */
    fun isGoogleTv(): Boolean = Build.MANUFACTURER.equals("Google", ignoreCase = true)
    fun isMobile() = (isFireTv() || isTv() || isTablet()).not()

    fun isTablet() =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    val deviceType: String
        get() = when {
            isTv() -> if (isGoogleTv()) "Google TV" else "Android TV"
            isFireTv() -> if (isFireTvStick()) "Fire TV 3rd Gen" else "Fire TV"
            isTablet() -> "Tablet"
            isFoldable() -> "Foldable"
            isMobile() -> "Mobile"
            else -> "Unknown Device"
        }
}
