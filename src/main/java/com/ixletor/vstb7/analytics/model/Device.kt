/*
 * Builds a device's reporting map once, at construction. The platform type is always stored, and
 * each optional field is added only when it is non-null. Later changes to the var properties do
 * not update the map.
 */
package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.performance.DeviceCapability

data class Device(
    val platformType: PlatformType,
    var platformName: PlatformName? = null,
    var deviceId: String? = null,
    val customDeviceManufacturer: String? = null,
    val customDeviceName:String? = null,
    val deviceCapability:DeviceCapability? = null): ReportingData{

    /**
     * Declared in the class body, so the data class's equals, hashCode and toString ignore it.
     */
    override val data: MutableMap<String, Any> = mutableMapOf()

    init {
        data[PLATFORM_TYPE] = platformType.type
        platformName?.let { data[PLATFORM_NAME] = it.platformName}
        deviceId?.let { data[DEVICE_ID] = it}
        customDeviceManufacturer?.let { data[CUSTOM_DEVICE_MANUFACTURER] = it}
        customDeviceName?.let { data[CUSTOM_DEVICE_NAME] = it}
        // Stores the capability object itself rather than one of its fields.
        deviceCapability?.let {
            data[DEVICE_CAPABILITY] = it
        }
    }

    companion object DeviceDataKey{

        const val PLATFORM_TYPE = "platform_type"
        const val PLATFORM_NAME = "platform_name"
        const val DEVICE_ID = "qp_global_id"
        const val DEVICE_CAPABILITY = "device_capability"
        const val CUSTOM_DEVICE_MANUFACTURER = "custom_device_mfg"
        const val CUSTOM_DEVICE_NAME = "custom_device_name"
        const val DEVICE_CLASSIFICATION = "device_classification"
    }
}
