package com.ixletor.vstb7.analytics.model

/**
 * [PlatformType] enum lists the platform types an application can report.
 */
enum class PlatformType(val type: String) {
    /**
     * type is the lower-case form of the constant name.
     */
    WEB("web"), APP("app")
}
