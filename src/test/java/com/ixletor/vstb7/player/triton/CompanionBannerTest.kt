package com.ixletor.vstb7.player.triton

import android.os.Looper
import com.ixletor.playback.view.BannerView
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.triton.ad.CompanionAdEventProcessor
import com.ixletor.vstb7.player.triton.model.AdCuePointMetadata
import com.ixletor.vstb7.player.triton.view.CompanionAdView
import example.ExampleHost
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rnhost.backend.AdsArea
import rnhost.backend.Backend

/**
 * A companion banner, as QpNxgBannerViewManager loads one for an ad cue point (its props adCuepointEvent, width,
 * height): the cue point's VAST goes through CompanionAdEventProcessor, and a CompanionAdView of the banner's size
 * shows the companion inside the BannerView, tracking its impression and creative view on the ad server.
 */
@RunWith(RobolectricTestRunner::class)
class CompanionBannerTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Backend.start(ExampleHost.ROOT.resolve("examples/media"))
    }

    @After
    fun tearDown() = backend.stop()

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    private fun cuePoint(vastInline: String?, vastRemote: String?) =
        AdCuePointMetadata("banner-1", "companion", "Banner", 30_000, vastInline, vastRemote)

    @Test
    fun aCuePointWithACompanionShowsTheBanner() {
        val context = RuntimeEnvironment.getApplication()
        val bannerView = BannerView(context)
        val events = mutableListOf<String>()
        val companionAdView = CompanionAdView(context)
        companionAdView.setCompanionAdViewSize(300, 250)
        companionAdView.setCompanionAdListener(object : CompanionAdView.CompanionAdListener {
            override fun onCompanionAdError(companionAdView: CompanionAdView, error: Error) {
                events.add("failed ${error.getErrorCode()}")
            }
            override fun onCompanionAdVisible(companionAdView: CompanionAdView) {
                events.add("presented")
            }
            override fun onCompanionAdGone(companionAdView: CompanionAdView) {}
            override fun onCompanionAdClicked(companionAdView: CompanionAdView, clickThroughURL: String?) {
                events.add("clicked $clickThroughURL")
            }
        })

        CompanionAdEventProcessor().processCompanionAdEvent(cuePoint(AdsArea.vastCompanion(backend.url()), null)) { ads, _ ->
            ads?.let {
                companionAdView.showCompanionAdView(it)
                bannerView.addView(companionAdView)
            }
        }

        waitUntil("the banner") { events.contains("presented") }
        waitUntil("tracking") { backend.requests.any { it.endsWith("/ads/track/creativeView") } }
        assertEquals(listOf("presented"), events)
        assertEquals(companionAdView, bannerView.getChildAt(0))
        assertTrue(companionAdView.isCompanionAdViewVisible())
        assertTrue(backend.requests.contains("GET /ads/track/impression"))
    }

    @Test
    fun aRemoteVastThatCannotBeFetchedGivesAnError() {
        var result: Pair<Any?, Error?>? = null
        CompanionAdEventProcessor().processCompanionAdEvent(cuePoint(null, backend.url() + "/ads/missing")) { ads, error ->
            result = ads to error
        }

        waitUntil("the answer") { result != null }
        assertNull(result!!.first)
        assertEquals(264962, result!!.second!!.getErrorCode())
    }
}
