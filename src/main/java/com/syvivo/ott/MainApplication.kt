package com.syvivo.ott

import android.app.Application
import app.idfa.react.IdfaModulePackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.ixletor.QpNxgPlayerPackage
import com.ixletor.analytics.QpNxgAnalyticsPackage

/**
 * The app's start. Its ReactNativeHost lists the packages React Native loads: the player library's, the
 * advertising-ID module's and the app's own.
 */
class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> =
            listOf(QpNxgPlayerPackage(), QpNxgAnalyticsPackage(), IdfaModulePackage(), AppPackage())
    }
}
