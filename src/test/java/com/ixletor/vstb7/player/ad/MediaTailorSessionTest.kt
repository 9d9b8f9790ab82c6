package com.ixletor.vstb7.player.ad

import com.facebook.react.bridge.JavaOnlyMap
import com.ixletor.playback.createAdPlaybackPolicy
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.player.ad.mediatailor.MediaTailorAdsPlayerBuilder
import com.ixletor.vstb7.player.ad.mediatailor.MediaTailorPlayer
import com.ixletor.vstb7.player.ad.mediatailor.configuration.SessionConfiguration
import com.ixletor.vstb7.player.ad.mediatailor.configuration.SessionReportingMode
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import example.ExampleHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rnhost.MediaCodecs
import rnhost.backend.Backend

/**
 * A MediaTailor session, built the way the QpNxgPlayer module's createPlayer builds it for a mediaTailorSessionURL
 * (MediaTailorPlayerCreator, with the session configuration convertToMediaTailorSessionConfiguration makes): the
 * session on the loopback ad server hands out the stream and its tracking URL, whose avails become the ad breaks.
 */
@RunWith(RobolectricTestRunner::class)
class MediaTailorSessionTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        MediaCodecs.install()
        backend = Backend.start(ExampleHost.ROOT.resolve("examples/media"))
    }

    @After
    fun tearDown() = backend.stop()

    private fun build(sessionURL: String): MediaTailorPlayer {
        val builder = MediaTailorAdsPlayerBuilder()
            .contentURL(backend.url() + "/static/ads/stitched.mp4")
        builder.mediaType(MediaType.OTHER)
        builder.repeatPlaybackOnStreamEnd(false)
        builder.adPlaybackPolicy(createAdPlaybackPolicy(JavaOnlyMap(), 400, 102, 302, 501, 203))
        builder.drmLicenseURL("")
        builder.drmScheme(DRMScheme.NONE)
        builder.sessionURL(sessionURL)
            .sessionConfiguration(
                SessionConfiguration.Builder().adSignaling(false).reportingMode(SessionReportingMode.SERVER).build()
            )
        val result = runBlocking { builder.buildAsync(RuntimeEnvironment.getApplication()) }
        return (result as? Result.Success)?.value ?: error("$result")
    }

    @Test
    fun aSessionPlaysItsAdBreaks() {
        val player = build(backend.url() + "/ads/mediatailor/session")
        val ads = AdEvents()
        player.registerAdListener(ads)
        player.addListener(ads)
        player.load()
        waitUntil("loaded", seen = ads) { player.playbackState == PlaybackState.LOADED }
        player.play()

        waitUntil("both breaks", 60_000, ads) { ads.events.count { it.startsWith("breakEnd") } == 2 }
        assertEquals(
            listOf(
                "breakStart PREROLL", "adStart mt-preroll", "adEnd mt-preroll", "breakEnd PREROLL",
                "breakStart MIDROLL", "adStart mt-midroll", "adEnd mt-midroll", "breakEnd MIDROLL"
            ),
            ads.events
        )
        assertEquals("mt-session-1", player.adSessionId)
        assertTrue(backend.requests.contains("POST /ads/mediatailor/session"))
        player.stop()
    }

    @Test
    fun aSessionThatFailsPlaysTheContentWithoutAds() {
        val player = build(backend.url() + "/ads/mediatailor/no-such-session")
        assertEquals(backend.url() + "/static/ads/stitched.mp4", player.contentURL)
        assertEquals(emptyList<Long>(), player.cuePoints)
    }
}
