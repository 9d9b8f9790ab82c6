package com.ixletor.vstb7.player.triton

import android.os.Looper
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSessionService
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.triton.model.AdCuePointMetadata
import com.ixletor.vstb7.player.triton.model.TrackCuePointMetadata
import com.ixletor.vstb7.player.triton.model.TritonAudioPlaybackSessionConfig
import com.ixletor.vstb7.player.triton.model.TritonAudioStreamConnectionConfig
import com.ixletor.vstb7.player.triton.model.TritonSBMConnectionFailure
import example.ExampleAudioService
import example.ExampleHost
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rnhost.BoundServices
import rnhost.Connectivity
import rnhost.MediaCodecs
import rnhost.backend.Backend

/**
 * A Triton station as the QpNxgPlayer module's createPlayer (isTritonAudioStream) builds its player: through
 * TritonPlayerFactory, after QPNxgAudioService.startAudioService has prepared the audio service, on the app's audio
 * service (the example app's, bound as the system binds it). The station and its side-band metadata are served on
 * loopback (rnhost.backend.TritonArea).
 */
@RunWith(RobolectricTestRunner::class)
class TritonAudioPlayerTest {
    private lateinit var backend: Backend

    private class Recorder : Player.Listener {
        val states = CopyOnWriteArrayList<PlaybackState>()
        val events = CopyOnWriteArrayList<Triple<StreamTimelineEvent, Action, StreamTimelineMetadata?>>()
        val errors = CopyOnWriteArrayList<Error>()

        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            states.add(playbackState)
        }

        override fun onEventReceived(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, streamTimelineMetadata: StreamTimelineMetadata?) {
            events.add(Triple(streamTimelineEvent, suggestedAction, streamTimelineMetadata))
        }

        override fun onError(error: Error) {
            errors.add(error)
        }
    }

    private val recorder = Recorder()

    @Before
    fun setUp() {
        MediaCodecs.install()
        Connectivity.online()
        backend = Backend.start(ExampleHost.ROOT.resolve("examples/media"))
        BoundServices.register(RuntimeEnvironment.getApplication(), ExampleAudioService::class.java,
            MediaSessionService.SERVICE_INTERFACE, MediaLibraryService.SERVICE_INTERFACE)
        TritonPlayerFactory.prepareAudioPlayerService()
    }

    @After
    fun tearDown() {
        TritonPlayerFactory.releaseAudioPlayerService()
        BoundServices.destroy()
        backend.stop()
    }

    private fun station(stream: String, sbm: String?, retries: Int = 3) =
        TritonPlayerFactory.createTritonAudioPlayer(
            TritonAudioStreamConnectionConfig(
                backend.url() + stream, sbm?.let { backend.url() + it }, retries, 0L
            ),
            TritonAudioPlaybackSessionConfig(PlaybackProperties(), MediaType.OTHER),
            PlayerNotificationProperties()
        ).also { it.addListener(recorder) }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${recorder.states} ${recorder.events} ${recorder.errors}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    private fun session() = (BoundServices.service(ExampleAudioService::class.java) as MediaSessionService).sessions.single()

    @Test
    fun playsAStationWithItsSideBandMetadata() {
        val player = station("/triton/station/stream?sbmid=~sbmid~", "/triton/station/sbm?sbmid=~sbmid~")
        player.load()
        waitUntil("the ad cue point") { recorder.events.any { it.first == StreamTimelineEvent.TRITON_AD } }

        assertTrue(recorder.states.contains(PlaybackState.STARTED))
        val (track, display, metadata) = recorder.events.first()
        assertEquals(StreamTimelineEvent.TRITON_AUDIO_MEDIA_TRACK to Action.DISPLAY, track to display)
        assertEquals("Loopback Blues", (metadata as TrackCuePointMetadata).trackDisplayTitle)
        assertEquals(StreamTimelineEvent.TRITON_AUDIO_MEDIA_TRACK to Action.HIDE, recorder.events[1].first to recorder.events[1].second)
        assertEquals("Station break", (recorder.events[2].third as AdCuePointMetadata).adTitle)
        // Content and side-band metadata were asked for in one session.
        val sessions = backend.requests.filter { it.startsWith("GET /triton/station/") }.map { it.substringAfter("sbmid=") }
        assertEquals(listOf("stream", "sbm"), backend.requests.filter { it.startsWith("GET /triton/station/") }
            .map { it.substringAfter("station/").substringBefore('?') }.distinct().sorted().reversed())
        assertEquals(1, sessions.distinct().size)
        player.stop()
    }

    @Test
    fun updatedMediaMetadataReachesTheMediaSession() {
        val player = station("/triton/station/stream?sbmid=~sbmid~", null)
        player.load()
        waitUntil("playing") { recorder.states.contains(PlaybackState.STARTED) }

        player.updateMediaMetadata(MediaMetadata.Builder().setTitle("Morning Show").setArtist("Station 127").build())
        waitUntil("the session's metadata") { session().player.mediaMetadata.title?.toString() == "Morning Show" }
        assertEquals("Station 127", session().player.mediaMetadata.artist?.toString())
        player.stop()
    }

    @Test
    fun aStreamUrlThatFailsEndsInAnError() {
        station("/triton/nosuchstation/stream?sbmid=~sbmid~", null).load()
        waitUntil("error") { recorder.errors.isNotEmpty() }
    }

    @Test
    fun unavailableSideBandMetadataIsReportedOnceItsRetriesAreSpent() {
        station("/triton/station/stream?sbmid=~sbmid~", "/triton/nosuchstation/sbm?sbmid=~sbmid~", retries = 0).load()
        waitUntil("the SBM failure") { recorder.events.any { it.first == StreamTimelineEvent.TRITON_SBM_UNAVAILABLE } }
        val (_, action, failure) = recorder.events.first { it.first == StreamTimelineEvent.TRITON_SBM_UNAVAILABLE }
        assertEquals(Action.NONE, action)
        assertEquals(264961, (failure as TritonSBMConnectionFailure).reason?.getErrorCode())
    }
}
