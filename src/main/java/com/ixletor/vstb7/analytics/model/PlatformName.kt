package com.ixletor.vstb7.analytics.model

/**
 * [PlatformName] enum lists the platform names an application can report.
 */
enum class PlatformName(val platformName: String) {
    /**
     * platformName is display text and can differ from the constant name, as with FIRE_TV and
     * "FireTV".
     */
    ANDROID_MOBILE("Android Mobile"), ANDROID_TV("Android TV"), FIRE_TV("FireTV"), ANDROID_AUTO("Android Auto")
}
