package com.ixletor

import android.app.Service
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
import com.ixletor.vstb7.player.audio.browser.service.util.ServiceResolver
import com.syvivo.ott.MainAudioService
import example.ExampleHost
import java.nio.file.Files
import kotlin.math.abs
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

        /** The app's audio service, as the SDK resolves it from the manifest. */
        private fun appAudioService() =
            BoundServices.service(ServiceResolver.audioContentLibraryServiceClass.asSubclass(Service::class.java)) as MediaSessionService

        @ReactMethod
        fun controllers(promise: Promise) {
            val sessions = appAudioService().sessions
            promise.resolve(sessions.any { it.connectedControllers.isNotEmpty() })
        }

        /** The title and artist the session shows (notification, lock screen), read on its player's thread. */
        @ReactMethod
        fun metadata(promise: Promise) {
            val session = appAudioService().sessions.single()
            Handler(Looper.getMainLooper()).post {
                promise.resolve("${session.player.mediaMetadata.title} / ${session.player.mediaMetadata.artist}")
            }
        }
        /**
         * Takes the session out of the service, which releases the media notification manager's controller: the app's
         * browser is then the one connected controller that carries the notification hint.
         */
        @ReactMethod
        fun removeNotificationController(promise: Promise) {
            val service = appAudioService()
            service.removeSession(service.sessions.single())
            promise.resolve(null)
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
        assertEquals(MainAudioService::class.java, ServiceResolver.audioContentLibraryServiceClass)
    }

    @Test
    fun playsATritonStationWithItsControlsAndQueueAndReportsAStreamThatFails() {
        val calls = Files.readAllLines(ExampleHost.ROOT.resolve("examples/audio.calls"))
        // The session's metadata is read back once the update has had its second (the call file's wait after it).
        calls.add(calls.indexOfFirst { "\"updateMediaMetadata\"" in it } + 2, """{"module":"SessionProbe","method":"metadata","args":[]}""")
        val backend = Backend.start(ExampleHost.ROOT.resolve("examples/media"))
        val printed = try { HostCalls.run(backend, listOf(probe), *calls.toTypedArray()) } finally { backend.stop() }
        assertTrue(printed.contains("resolve QpNxgPlayer.createPlayer 0"))
        assertTrue(printed.any { it.startsWith("event playerDidReceiveStreamlineEvent") && it.contains("Loopback Blues") })
        assertTrue(printed.contains("resolve QpNxgPlayer.updateMediaMetadata null"))
        assertTrue(printed.contains("resolve SessionProbe.metadata \"Morning Show / Station 127\""))
        // Seek to 3 s, then forward by the configured 2 s; the rate and speed read back; the stream information.
        val positions = printed.filter { it.startsWith("resolve QpNxgPlayer.getCurrentTimeInWindowMs") }.map { it.substringAfter("Ms ").trim('"').toLong() }
        assertTrue("$positions", abs(positions[0] - 3000) <= 500 && positions[1] > positions[0])
        assertEquals(2, listOf("resolve QpNxgPlayer.getPlaybackRate 1.5", "resolve QpNxgPlayer.getPlaybackRate 1.25").count { it in printed })
        assertTrue(printed.any { it.startsWith("resolve QpNxgPlayer.getStreamInformation {") })
        // The queue is the media browser's playlist: the station, then the three added items; the next one plays.
        val queues = printed.resolvedArrays("QpNxgPlayer.getAllItems")
        assertTrue(queues[0][0].getString("contentURL").contains("/triton/station/stream?sbmid="))
        assertEquals(listOf("", "item-2", "item-3", "item-4"), queues[0].map { it.getString("mediaId") })
        assertTrue(printed.contains("resolve QpNxgPlayer.hasNextItem true"))
        assertTrue(printed.any { it.startsWith("resolve QpNxgPlayer.getCurrentlyPlayingItem") && it.contains("\"mediaId\":\"item-2\"") })
        assertEquals(listOf("", "item-2", "item-3"), queues[1].map { it.getString("mediaId") })
        assertTrue(printed.contains("resolve QpNxgPlayer.stop null"))
        assertTrue(printed.any { it.startsWith("event error") && it.contains("\"playerID\":1") })
        // The station's content and side-band metadata were asked for in one session (one sbmid; the queued items have none).
        assertEquals(1, backend.requests.filter { it.startsWith("GET /triton/station/") && "sbmid=" in it }.map { it.substringAfter("sbmid=") }.distinct().size)
    }

    @Test
    fun theNotificationsCommandsLeaveTheAppsBrowserItsStop() {
        // The default notification properties (no stop action) and, on each READY while playing, the content type reach
        // the session from the app's browser. Those rules are the notification's: they never reach the browser, even
        // when it is the only controller with the notification hint, so its stop is allowed and reaches IDLE.
        val printed = HostCalls.run(null, listOf(probe),
            """{"module":"QPNxgAudioService","method":"startAudioService","args":[]}""",
            """{"wait":1000}""",
            """{"module":"QpNxgPlayer","method":"createPlayer","args":[{"isTritonAudioStream":true,"mediaURL":"${'$'}{backend}/triton/station/stream?sbmid=~sbmid~","sbmUrl":"${'$'}{backend}/triton/station/sbm?sbmid=~sbmid~","mediaType":"OTHER","playbackProperties":{}}]}""",
            """{"module":"QpNxgPlayer","method":"load","args":[0]}""",
            """{"wait":2500}""",
            """{"module":"SessionProbe","method":"removeNotificationController","args":[]}""",
            """{"wait":500}""",
            """{"module":"QpNxgPlayer","method":"seek","args":[0,1000]}""",
            """{"wait":1000}""",
            """{"module":"QpNxgPlayer","method":"stop","args":[0]}""")
        assertTrue(printed.contains("resolve QpNxgPlayer.stop null"))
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
