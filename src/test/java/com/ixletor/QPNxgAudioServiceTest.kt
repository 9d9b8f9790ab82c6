package com.ixletor

import android.os.Handler
import android.os.Looper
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rnhost.BoundServices
import rnhost.backend.Backend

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

        /** The title and artist the session shows (notification, lock screen), read on its player's thread. */
        @ReactMethod
        fun metadata(promise: Promise) {
            val session = (BoundServices.service(ExampleAudioService::class.java) as MediaSessionService).sessions.single()
            Handler(Looper.getMainLooper()).post {
                promise.resolve("${session.player.mediaMetadata.title} / ${session.player.mediaMetadata.artist}")
            }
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
        val calls = Files.readAllLines(ExampleHost.ROOT.resolve("examples/audio.calls"))
        // The session's metadata is read back once the update has had its second (the call file's wait after it).
        calls.add(calls.indexOfFirst { "\"updateMediaMetadata\"" in it } + 2, """{"module":"SessionProbe","method":"metadata","args":[]}""")
        val backend = Backend.start(ExampleHost.ROOT.resolve("examples/media"))
        val printed = try { HostCalls.run(backend, listOf(probe), *calls.toTypedArray()) } finally { backend.stop() }
        assertTrue(printed.contains("resolve QpNxgPlayer.createPlayer 0"))
        assertTrue(printed.any { it.startsWith("event playerDidReceiveStreamlineEvent") && it.contains("Loopback Blues") })
        assertTrue(printed.contains("resolve QpNxgPlayer.updateMediaMetadata null"))
        assertTrue(printed.contains("resolve SessionProbe.metadata \"Morning Show / Station 127\""))
        assertTrue(printed.any { it.startsWith("event error") && it.contains("\"playerID\":1") })
        // The station's content and side-band metadata were asked for in one session (one sbmid).
        assertEquals(1, backend.requests.filter { it.startsWith("GET /triton/station/") }.map { it.substringAfter("sbmid=") }.distinct().size)
    }

    @Test
    fun unavailableSideBandMetadataIsReportedOnceItsRetriesAreSpent() {
        val printed = HostCalls.run(
            """{"module":"QPNxgAudioService","method":"startAudioService","args":[]}""",
            """{"wait":1000}""",
            """{"module":"QpNxgPlayer","method":"createPlayer","args":[{"isTritonAudioStream":true,"mediaURL":"${'$'}{backend}/triton/station/stream?sbmid=~sbmid~","sbmUrl":"${'$'}{backend}/triton/nosuchstation/sbm?sbmid=~sbmid~","sidebandMetadataConnectionRetries":0,"mediaType":"OTHER","playbackProperties":{}}]}""",
            """{"module":"QpNxgPlayer","method":"attachListener","args":[0]}""",
            """{"module":"QpNxgPlayer","method":"load","args":[0]}""",
            // Playback has to start before the side-band metadata is asked for: a generous wait for a loaded machine.
            """{"wait":8000}""")
        assertTrue(printed.any { it.startsWith("event playerDidReceiveStreamlineEvent") && it.contains("tritonSBMUnavailable") })
    }
}
