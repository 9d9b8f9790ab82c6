package com.ixletor.vstb7.player.ad

import com.facebook.react.bridge.JavaOnlyMap
import com.ixletor.playback.createAdPlaybackPolicy
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.player.ad.brightcove.BrightcoveAdsPlayerBuilder
import com.ixletor.vstb7.player.ad.brightcove.BrightcovePlayer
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
 * Brightcove VMAP ads, built the way the QpNxgPlayer module's createPlayer builds them for a vmapURL
 * (BrightcovePlayerCreator): the VMAP on the loopback ad server names the stitched stream, a preroll and a midroll.
 */
@RunWith(RobolectricTestRunner::class)
class BrightcoveVmapTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        MediaCodecs.install()
        org.robolectric.shadows.ShadowLog.stream = System.out
        backend = Backend.start(ExampleHost.ROOT.resolve("examples/media"))
    }

    @After
    fun tearDown() = backend.stop()

    /** BrightcovePlayerCreator.buildBrightcoveBuilder's settings for a config of {mediaType, vmapURL}. */
    private fun build(vmapURL: String): Result<BrightcovePlayer, com.ixletor.vstb7.error.Error> {
        val policy = createAdPlaybackPolicy(JavaOnlyMap(), 401, 102, 302, 500, 203)
        val builder = BrightcoveAdsPlayerBuilder()
        builder.mediaType(MediaType.OTHER)
        builder.repeatPlaybackOnStreamEnd(false)
        builder.vmapURL(vmapURL).adPlaybackPolicy(policy)
        builder.drmLicenseURL("")
        builder.drmScheme(DRMScheme.NONE)
        return runBlocking { builder.buildAsync(RuntimeEnvironment.getApplication()) }
    }

    private fun built(vmapURL: String) = build(vmapURL).let { (it as? Result.Success)?.value ?: error("$it") }

    private fun start(player: BrightcovePlayer) = AdEvents().also {
        player.registerAdListener(it)
        player.addListener(it)
        player.load()
        waitUntil("loaded", seen = it) { player.playbackState == PlaybackState.LOADED }
        player.play()
    }

    @Test
    fun aVmapWithAPrerollAndAMidrollPlaysBothBreaks() {
        val player = built(backend.url() + "/ads/vmap")
        val ads = start(player)

        waitUntil("both breaks", seen = ads) { ads.events.count { it.startsWith("breakEnd") } == 2 }
        assertEquals(
            listOf(
                "breakStart PREROLL", "adStart ad-preroll", "adEnd ad-preroll", "breakEnd PREROLL",
                "breakStart MIDROLL", "adStart ad-midroll", "adEnd ad-midroll", "breakEnd MIDROLL"
            ),
            ads.events
        )
        assertTrue(ads.errors.isEmpty())
        player.stop()
    }

    @Test
    fun aSkippableAdIsSkippedAndTheCuePointsRead() {
        val player = built(backend.url() + "/ads/vmap")
        val ads = start(player)

        waitUntil("the preroll", seen = ads) { ads.events.contains("adStart ad-preroll") }
        player.skipAd()
        waitUntil("the skip", seen = ads) { ads.events.contains("breakEnd PREROLL") }
        assertEquals("skipped", ads.events[ads.events.indexOf("adStart ad-preroll") + 1])
        assertEquals(listOf(0L, 3000L), player.cuePoints)
        player.stop()
    }

    @Test
    fun aVmapUrlThatFailsFailsTheBuild() {
        val result = build(backend.url() + "/ads/no-such-vmap")
        assertEquals(265473, (result as Result.Failure).value.getErrorCode())
    }
}
