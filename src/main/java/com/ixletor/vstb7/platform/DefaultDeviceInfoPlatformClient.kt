/*
 * Supplies a PlatformClient where only the id must be given; the other device fields default to
 * values read from android.os.Build when the object is built. As a data class, its equality and
 * copy cover only the constructor properties.
 */
package com.ixletor.vstb7.platform

import android.os.Build
import com.ixletor.vstb7.util.getDeviceType

/**
 * A default [PlatformClient].
 */
data class DefaultDeviceInfoPlatformClient(
    override val id: String,
    override val type: String = getDeviceType(),
    override val deviceManufacturer: String = Build.MANUFACTURER,
    override val deviceModelName: String = Build.MODEL,
    override val deviceModelNumber: String? = null,
    override val deviceYear: String? = null,
    override val deviceOs: String = "Android",
    override val deviceOsVersion: String = Build.VERSION.RELEASE,
    override val deviceDisplayResolution: DisplayResolution =
        computeDeviceMaxSupportedDisplayResolution(),
) : PlatformClient {

    /**
     * This is worked out again on every read and not stored, so it is left out of equals and copy.
     * A non-null PlatformClient.widevineDRMSecurityLevel takes precedence; otherwise the device is
     * asked.
     */
    override val deviceWidevineDRMSecurityLevel: String? get() =
        PlatformClient.widevineDRMSecurityLevel ?: PlatformClient.getDeviceSecurityLevelForWidevineDRM()
}
