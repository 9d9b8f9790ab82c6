/*
 * Registers ReactNativeIdfaAaidModule with React Native as a native module built on the given
 * application context. The package adds no view managers.
 */
package app.idfa.react

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.sparkfabrik.rnidfaaaid.ReactNativeIdfaAaidModule
import java.util.Arrays

class IdfaModulePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = Arrays.asList<NativeModule>(
        ReactNativeIdfaAaidModule(reactContext)
    )

    /**
     * An empty list means this package contributes no native UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
