package com.ixletor

import androidx.media3.session.MediaSessionService
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ViewManager
import example.ExampleAudioService
import example.ExampleHost
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rnhost.BoundServices

/** Background audio (job 13) through the example host: QPNxgAudioService and QpNxgPlayer's Triton stations. */
@RunWith(RobolectricTestRunner::class)
class QPNxgAudioServiceTest {

    /** Reads, for the test, whether controllers are connected to the app's audio service's session (its sessions join the service as a controller connects). */
    private class SessionProbe(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
        override fun getName() = "SessionProbe"

        @ReactMethod
        fun controllers(promise: Promise) {
            val sessions = (BoundServices.service(ExampleAudioService::class.java) as MediaSessionService).sessions
            promise.resolve(sessions.any { it.connectedControllers.isNotEmpty() })
        }
    }

    private val probe = object : ReactPackage {
        override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(SessionProbe(context))
        override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
    }

    @Test
    fun startAudioServiceConnectsToTheAppsAudioService() {
        val printed = HostCalls.run(null, listOf(probe),
            """{"module":"QPNxgAudioService","method":"startAudioService","args":[]}""",
            """{"wait":1000}""",
            """{"module":"SessionProbe","method":"controllers","args":[]}""")
        assertTrue(printed.contains("resolve QPNxgAudioService.startAudioService null"))
        assertTrue(printed.contains("resolve SessionProbe.controllers true"))
    }

    @Test
    fun playsATritonStationUpdatesItsMetadataAndReportsAStreamThatFails() {
        val printed = HostCalls.run(*Files.readAllLines(ExampleHost.ROOT.resolve("examples/audio.calls")).toTypedArray())
        assertTrue(printed.contains("resolve QpNxgPlayer.createPlayer 0"))
        assertTrue(printed.any { it.startsWith("event playerDidReceiveStreamlineEvent") && it.contains("Loopback Blues") })
        assertTrue(printed.contains("resolve QpNxgPlayer.updateMediaMetadata null"))
        assertTrue(printed.any { it.startsWith("event error") && it.contains("\"playerID\":1") })
    }
}
