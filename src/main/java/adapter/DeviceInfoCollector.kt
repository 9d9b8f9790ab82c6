/*
 * Builds a DeviceInfo snapshot from the app context, the DeviceTypeDetector label and Build
 * constants, so all values reflect the device and configuration at the moment of the call.
 */
package adapter

import android.annotation.SuppressLint
import android.os.Build
import pritenix.model.DeviceInfo
import pritenix.model.Orientation
import playback.support.booleanOrFalse

@SuppressLint("HardwareIds")
internal suspend fun collectDeviceInfo(): DeviceInfo {
    val context = AppContextHolder.getContext()
    val deviceType = DeviceTypeDetector(context).deviceType
    // Portrait only when booleanOrFalse yields true for isPortrait; any other result is reported
    // as landscape.
    val orientation = if (booleanOrFalse(context.isPortrait())) Orientation.PORTRAIT
    else Orientation.LANDSCAPE
    val isDualMode = booleanOrFalse(context.isSecondaryDisplay())
    val androidId = context.getAndroidId()
    val brand = Build.MANUFACTURER
    // Manufacturer and model are joined with no separator, e.g. "Brand" and "M1" give "BrandM1".
    val model = brand + Build.MODEL
    return DeviceInfo(
        manufacturer = Build.MANUFACTURER,
        orientation = orientation.value,
        name = model,
        id = androidId,
        osVersion = Build.VERSION.RELEASE,
        osName = "Android",
        type = deviceType,
        isFullScreen = isDualMode,
    )
}
