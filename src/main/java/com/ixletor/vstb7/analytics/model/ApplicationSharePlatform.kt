/*
 * Wraps a share platform's name into a one-entry analytics map keyed share_platform, which is
 * filled when the object is constructed.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Share Platform Model
 */
data class ApplicationSharePlatform(
    val name: String
): ReportingData {

    override val data: MutableMap<String, Any> = mutableMapOf()
    init {
        data[SHARE_PLATFORM] = name
    }

    /**
     * Constants
     */
    companion object ApplicationSharePlatformDataKey {
        const val SHARE_PLATFORM = "share_platform"
    }

}
