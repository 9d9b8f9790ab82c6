/*
 * Defines the platform's device type identifiers as lowercase string constants in a companion
 * object, so callers pass plain strings rather than enum values.
 */
package com.ixletor.vstb7.platform.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Device types supported by the platform
 */
interface DeviceTypes {
    /**
     * SOURCE retention discards this annotation at compile time, so it cannot be seen through
     * reflection.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class DeviceType

    companion object {
        const val WEB = "web"
        const val MOBILE_WEB = "mobileweb"
        const val IOS_MOBILE = "iosmobile"
        const val IOS_TABLET = "iostablet"
        const val ANDROID_MOBILE = "androidmobile"
        const val ANDROID_TABLET = "androidtablet"
        const val ANDROID_TV = "androidtv"
        const val ANDROID_STB = "androidstb"
        const val ANDROID_STB_V2 = "androidstbv2"
        const val HUAWEI_MOBILE = "huaweimobile"
        const val HUAWEI_TABLET = "huaweitablet"
        const val SAMSUNG_TIZEN_TV = "samsungtizentv"
        const val LG_WEB_OS_TV = "lgwebostv"
    }
}
