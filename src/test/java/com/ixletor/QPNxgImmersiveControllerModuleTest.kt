/*
 * Runs setupImmersiveMode and then revertImmersiveMode through the host, with WindowProbe
 * registered as an extra module from a ReactPackage. After each call it reads the activity's
 * window to check the layout flag and the system bars' behaviour. A 100 ms wait separates each
 * change from the read that checks it.
 */
package com.ixletor

import android.view.WindowManager
import androidx.core.view.WindowCompat
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ViewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** QPNxgImmersiveController sets immersive mode on the host's activity and reverts it. */
@RunWith(RobolectricTestRunner::class)
class QPNxgImmersiveControllerModuleTest {

    /** Reads the activity's window for the test: the layout flag and the system bars' behaviour. */
    private class WindowProbe(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
        override fun getName() = "WindowProbe"

        @ReactMethod
        fun read(promise: Promise) {
            // The probe reads the window of the host's current activity, and the !! requires that
            // there is one.
            val window = context.currentActivity!!.window
            // The infix and binds tighter than !=, so this is true exactly when the
            // FLAG_LAYOUT_NO_LIMITS bit is set in the window's flags.
            val noLimits = window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS != 0
            // The insets controller reports the behaviour as an int, which is why the expected
            // lines show 2 and 1.
            val behavior = WindowCompat.getInsetsController(window, window.decorView).systemBarsBehavior
            // Both readings go into one string, so each probe call compares as a single resolve
            // line.
            promise.resolve("noLimits=$noLimits behavior=$behavior")
        }
    }

    /**
     * Passed to HostCalls.run so that the host registers WindowProbe beside its own modules. It
     * contributes no views.
     */
    private val probe = object : ReactPackage {
        override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(WindowProbe(context))
        override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
    }

    @Test
    fun setsAndRevertsImmersiveMode() {
        // The null takes the place where other tests pass a Backend, because this run serves
        // nothing.
        val printed = HostCalls.run(
            null,
            listOf(probe),
            """{"module":"QPNxgImmersiveController","method":"setupImmersiveMode","args":[]}""",
            """{"wait":100}""",
            """{"module":"WindowProbe","method":"read","args":[]}""",
            """{"module":"QPNxgImmersiveController","method":"revertImmersiveMode","args":[]}""",
            """{"wait":100}""",
            """{"module":"WindowProbe","method":"read","args":[]}""",
        ).filter { it.startsWith("resolve") || it.startsWith("reject") || it.startsWith("error") }
        assertEquals(
            listOf(
                "resolve QPNxgImmersiveController.setupImmersiveMode null",
                // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                "resolve WindowProbe.read \"noLimits=true behavior=2\"",
                "resolve QPNxgImmersiveController.revertImmersiveMode null",
                // BEHAVIOR_DEFAULT
                "resolve WindowProbe.read \"noLimits=false behavior=1\"",
            ),
            printed,
        )
    }
}
