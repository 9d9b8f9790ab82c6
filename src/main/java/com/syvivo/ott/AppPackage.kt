package com.syvivo.ott

import com.bramezo.JoseModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.syvivo.ott.reactbridge.QPNxgChromeCastControlModule

/**
 * The app's own native modules, which no library package registers. The package adds no views.
 */
class AppPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(QPNxgChromeCastControlModule(reactContext), JoseModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
