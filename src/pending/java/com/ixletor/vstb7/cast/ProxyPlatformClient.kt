package com.ixletor.vstb7.cast

import com.ixletor.vstb7.platform.DisplayResolution
import com.ixletor.vstb7.platform.PlatformClient

/**
 * Represents the cast receiver as a platform client. The session-derived fields return null when
 * no cast session is current.
 */
internal class ProxyPlatformClient(private val castDeviceID: String, private val castManager: CastManager) : PlatformClient {

    override val deviceYear: String? = null

    /**
     * Sent as the proxy client's name in the user context payload.
     */
    override val type: String
        get() = "chromecast"

    override val deviceManufacturer: String? = null

    override val deviceOsVersion: String?
        get() = castManager.currentCastSession?.castDevice?.deviceVersion

    override val id: String
        get() = castDeviceID

    override val deviceModelName: String?
        get() = castManager.currentCastSession?.castDevice?.friendlyName

    override val deviceWidevineDRMSecurityLevel: String? = null

    override val deviceOs: String? = null

    override val deviceDisplayResolution: DisplayResolution? = null

    override val deviceModelNumber: String?
        get() = castManager.currentCastSession?.castDevice?.modelName
}
