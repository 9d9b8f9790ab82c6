package com.ixletor.vstb7.cast

import com.ixletor.vstb7.platform.DisplayResolution
import com.ixletor.vstb7.platform.PlatformClient

/**
 * Represents the cast receiver as a platform client. The session-derived fields return an empty
 * string when no cast session is current.
 */
internal class ProxyPlatformClient(private val castDeviceID: String, private val castManager: CastManager) : PlatformClient {

    override val deviceYear: String? = null

    /**
     * Sent as the proxy client's name in the user context payload.
     */
    override val type: String
        get() = "chromecast"

    override val deviceManufacturer: String = ""

    override val deviceOsVersion: String
        get() = castManager.currentCastSession?.castDevice?.deviceVersion ?: ""

    override val id: String
        get() = castDeviceID

    override val deviceModelName: String
        get() = castManager.currentCastSession?.castDevice?.friendlyName ?: ""

    override val deviceWidevineDRMSecurityLevel: String? = null

    override val deviceOs: String = ""

    // Not known for a cast receiver: the lowest resolution stands for it.
    override val deviceDisplayResolution: DisplayResolution = DisplayResolution.HD

    override val deviceModelNumber: String?
        get() = castManager.currentCastSession?.castDevice?.modelName
}
