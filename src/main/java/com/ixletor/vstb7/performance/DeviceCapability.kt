package com.ixletor.vstb7.performance

/**
 * DeviceCapability defines the performance categories of Android devices.
 */
enum class DeviceCapability {
    /**
     * High-End category devices.
     */
    HIGH_END,

    /**
     * Mid-Range category devices.
     */
    MID_RANGE,

    /**
     * Low-End category devices.
     */
    LOW_END
}
