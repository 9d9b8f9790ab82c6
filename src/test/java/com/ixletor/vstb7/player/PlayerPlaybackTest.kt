package com.ixletor.vstb7.player

import android.os.Looper
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rnhost.MediaCodecs
import rnhost.backend.Backend

/**
 * The player core as the QpNxgPlayer module builds it (PlayerBuilder, then build with the application), on a
 * clear MP4 served on loopback: load, play to progress, pause, seek, stop; and a URL that fails.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerPlaybackTest {
    private lateinit var media: Path
    private lateinit var backend: Backend

    private class Recorder : Player.Listener {
        val states = CopyOnWriteArrayList<PlaybackState>()
        val errors = CopyOnWriteArrayList<Error>()
        @Volatile var positionMs = 0L

        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            states.add(playbackState)
        }

        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            positionMs = currentTimeInWindowMs
        }

        override fun onError(error: Error) {
            errors.add(error)
        }
    }

    @Before
    fun setUp() {
        MediaCodecs.install()
        media = Files.createTempDirectory("media")
        // 2 s of 160x120 H.264 video and AAC audio.
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-loglevel", "error", "-y",
            "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
            "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac", "-b:a", "32k",
            "-movflags", "+faststart", media.resolve("clip.mp4").toString()
        ).inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
        backend = Backend.start(media)
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    private fun player(path: String) = PlayerBuilder()
        .mediaURL(backend.url() + path)
        .mediaType(MediaType.OTHER)
        .drmLicenseURL("")
        .drmScheme(DRMScheme.NONE)
        .build(RuntimeEnvironment.getApplication())

    /** Runs the main looper and moves the clock on (the player's threads wait on it) until the condition holds. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    @Test
    fun loadsPlaysPausesSeeksAndStops() {
        val player = player("/static/clip.mp4")
        val recorder = Recorder()
        player.addListener(recorder)

        player.load()
        waitUntil("loaded") { player.playbackState == PlaybackState.LOADED }
        player.play()
        waitUntil("progress") { player.playbackState == PlaybackState.STARTED && recorder.positionMs > 0 }

        player.pause()
        waitUntil("paused") { player.playbackState == PlaybackState.PAUSED }

        player.seek(1500)
        waitUntil("seeked") { player.currentTimeInWindowMs >= 1400 || recorder.positionMs >= 1400 }

        player.stop()
        waitUntil("idle") { player.playbackState == PlaybackState.IDLE }
        assertTrue(recorder.errors.isEmpty())
        assertEquals(
            listOf(PlaybackState.LOADING, PlaybackState.LOADED, PlaybackState.STARTED, PlaybackState.PAUSED),
            recorder.states.distinct().take(4)
        )
    }

    @Test
    fun aUrlThatFailsEndsInAnError() {
        val player = player("/static/missing.mp4")
        val recorder = Recorder()
        player.addListener(recorder)

        player.load()
        waitUntil("error") { recorder.errors.isNotEmpty() && player.playbackState == PlaybackState.IDLE }
    }

    @Test
    fun buildNeedsTheApplication() {
        assertThrows(IllegalStateException::class.java) {
            PlayerBuilder().mediaURL(backend.url() + "/static/clip.mp4").build("not an application")
        }
    }
}
