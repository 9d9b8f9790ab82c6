package com.ixletor.vstb7.player.ad

import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.internal.promo.PromoPlayer
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.promo.Promo
import com.ixletor.vstb7.player.promo.PromoPlayerBuilder
import example.ExampleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rnhost.MediaCodecs
import rnhost.backend.Backend

/**
 * Promos, composed the way the QpNxgPlayer module's createPlayer composes them for a config with promos: the
 * player built from the config is wrapped by PromoPlayerBuilder(promos).build(player), and the ad listener set on
 * the PromoPlayer. The promo is the first 2 s of the stream on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class PromoTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        MediaCodecs.install()
        backend = Backend.start(ExampleHost.ROOT.resolve("examples/media"))
    }

    @After
    fun tearDown() = backend.stop()

    private val promos = listOf(Promo("promo-1", "promo", 2000.0, 0.0, 2000.0))

    /** The player createPlayer builds from a config of {mediaURL, mediaType} (playerBuilderFrom: no drmType, no DRM). */
    private fun contentPlayer() = PlayerBuilder()
        .mediaURL(backend.url() + "/static/ads/stitched.mp4")
        .mediaType(MediaType.OTHER)
        .drmScheme(DRMScheme.NONE)
        .build(RuntimeEnvironment.getApplication())

    @Test
    fun aPromoPlaysBeforeTheContent() {
        val player = PromoPlayerBuilder(promos).build(contentPlayer())
        val ads = AdEvents()
        @Suppress("DEPRECATION")
        (player as PromoPlayer).adEventListener = ads
        player.addListener(ads)
        player.load()
        waitUntil("loaded", seen = ads) { player.playbackState == PlaybackState.LOADED }
        player.play()

        waitUntil("the promo", 60_000, ads) { ads.events.contains("breakEnd PREROLL") }
        assertEquals(
            "$ads",
            listOf("breakStart PREROLL", "adStart promo-1", "adEnd promo-1", "breakEnd PREROLL"),
            ads.events
        )
        assertEquals(listOf(0L), player.cuePoints)
        player.stop()
    }

    @Test
    fun noPromosIsRefused() {
        assertThrows(IllegalStateException::class.java) { PromoPlayerBuilder(emptyList()).build(contentPlayer()) }
    }
}
