/*
 * Each test builds a run of JSON lines: createPlayer with the stitched stream and one ad
 * configuration, calls on player 0, and until lines that hold the run until a matching event
 * prints. adEvents reduces the printed lines to the ad lifecycle in order. banner builds a
 * QpNxgBannerView line, and requestsWith waits for the backend to see a given request. A fresh
 * backend per test keeps backend.requests limited to that test's own requests.
 */
package com.ixletor.playback

import com.ixletor.HostCalls
import com.ixletor.has
import example.ExampleHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rnhost.backend.AdsArea
import rnhost.backend.Backend

/**
 * Ads through the QpNxgPlayer module and the QpNxgBannerView, as the example host runs them, against the loopback ad
 * server (AdsArea) and the stitched stream examples/media/ads/stitched.mp4: 10 s with a 2 s preroll and a 2 s midroll
 * (at 3 s of content). Each wait ends on the event it waits for, with a deadline far beyond the run's own time, so a
 * loaded machine makes a run slower but doesn't fail it.
 */
@RunWith(RobolectricTestRunner::class)
class QpNxgPlayerAdsTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Backend.start(ExampleHost.ROOT.resolve("examples/media"))
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * A bare fragment without braces, so that create can splice a config after it into one JSON
     * object.
     */
    private val stream = """"mediaURL":"${'$'}{backend}/static/ads/stitched.mp4","mediaType":"OTHER""""

    private fun create(config: String) =
        """{"module":"QpNxgPlayer","method":"createPlayer","args":[{$stream,$config}],"timeout":60000}"""

    /**
     * 0 is the player id that createPlayer resolves. Every call waits up to 60 s.
     */
    private fun call(method: String, args: String = "[0]") = """{"module":"QpNxgPlayer","method":"$method","args":$args,"timeout":60000}"""

    /**
     * Produces a 120000 ms wait with an until array holding the given strings. org.json escapes
     * their inner quotes.
     */
    private fun until(vararg parts: String) =
        JSONObject().put("wait", 120_000).put("until", org.json.JSONArray(parts.toList())).toString()

    /**
     * Loading counts as done when a stateChange event reports LOADED, and play is sent only after
     * that.
     */
    private val loaded = until("event stateChange", "\"playbackState\":\"LOADED\"")

    private fun run(vararg lines: String) = HostCalls.run(backend, listOf(), *lines)

    /** The ad events in order, as "event adId-or-position". */
    private fun List<String>.adEvents() = filter { it.startsWith("event playerAdDid") && !it.contains("Progress") && !it.contains("Track") && !it.contains("Provide") }
        .map { it.split(" ")[1] + " " + (Regex("\"adId\":\"([^\"]+)\"").find(it)?.groupValues?.get(1)
            ?: Regex("\"contentTimePosition\":\"([^\"]+)\"").find(it)?.groupValues?.get(1)) }

    @Test
    fun aVmapPlaysItsPrerollAndMidroll() {
        // The run ends once the midroll break ends, so all eight ad events are already in the
        // output.
        val out = run(create(""""vmapURL":"${'$'}{backend}/ads/vmap""""), call("attachListener"), call("load"), loaded,
            call("play"), until("event playerAdDidEndAdBreak", "MIDROLL"), call("getCuePoints"), call("stop"))
        assertEquals(out.joinToString("\n"), listOf(
            "playerAdDidStartAdBreak PREROLL", "playerAdDidStart ad-preroll", "playerAdDidEnd ad-preroll",
            "playerAdDidEndAdBreak PREROLL", "playerAdDidStartAdBreak MIDROLL", "playerAdDidStart ad-midroll",
            "playerAdDidEnd ad-midroll", "playerAdDidEndAdBreak MIDROLL"), out.adEvents())
        // Cue point 0 is the preroll and 3000 is the midroll at 3 s of content.
        out.has("resolve QpNxgPlayer.getCuePoints [{\"cuePoint\":0},{\"cuePoint\":3000}]")
        // No ad may fail while the VMAP's breaks play.
        assertFalse(out.any { it.startsWith("event playerAdDidFail") })
    }

    @Test
    fun anAdIsSkipped() {
        // skipAd is sent once the preroll reports progress, so an ad is playing at that moment.
        // The next content progressUpdate ends the wait.
        val out = run(create(""""vmapURL":"${'$'}{backend}/ads/vmap""""), call("attachListener"), call("load"), loaded,
            call("play"), until("event playerAdDidChangeProgress"), call("isAdPlaying"), call("skipAd"),
            until("event progressUpdate"), call("isAdPlaying"), call("stop"))
        // isAdPlaying resolves a quoted string, not a boolean.
        out.has("resolve QpNxgPlayer.isAdPlaying \"true\"")
        out.has("event playerAdDidTrack", "Ad Skipped")
        out.has("event playerAdDidEndAdBreak", "PREROLL")
        out.has("resolve QpNxgPlayer.isAdPlaying \"false\"")
    }

    @Test
    fun aVmapUrlThatFailsRejectsCreatePlayer() {
        val out = run(create(""""vmapURL":"${'$'}{backend}/ads/no-such-vmap""""))
        // A VMAP URL with nothing behind it makes createPlayer itself reject, with errorCode
        // 265473.
        out.has("reject QpNxgPlayer.createPlayer", "\"errorCode\":265473")
    }

    @Test
    fun aMediaTailorSessionPlaysItsAvails() {
        // Ad signaling is turned off, and the session is created with the POST that the test
        // checks at the end.
        val session = """"mediaTailorSessionURL":"${'$'}{backend}/ads/mediatailor/session","mtSessionConfiguration":{"adSignaling":false}"""
        val out = run(create(session), call("attachListener"), call("getAdSessionId"), call("load"), loaded,
            call("play"), until("event playerAdDidEndAdBreak", "MIDROLL"), call("stop"))
        out.has("resolve QpNxgPlayer.getAdSessionId \"mt-session-1\"")
        assertEquals(out.joinToString("\n"), listOf(
            "playerAdDidStartAdBreak PREROLL", "playerAdDidStart mt-preroll", "playerAdDidEnd mt-preroll",
            "playerAdDidEndAdBreak PREROLL", "playerAdDidStartAdBreak MIDROLL", "playerAdDidStart mt-midroll",
            "playerAdDidEnd mt-midroll", "playerAdDidEndAdBreak MIDROLL"), out.adEvents())
        assertTrue(backend.requests.contains("POST /ads/mediatailor/session"))
    }

    @Test
    fun aMediaTailorSessionThatFailsPlaysTheContentWithoutAds() {
        val session = """"mediaTailorSessionURL":"${'$'}{backend}/ads/mediatailor/no-such-session""""
        // The failed session does not reject createPlayer. The player is still made, with no cue
        // points.
        val out = run(create(session), call("getAdSessionId"), call("getCuePoints"))
        out.has("resolve QpNxgPlayer.createPlayer 0")
        out.has("resolve QpNxgPlayer.getCuePoints []")
    }

    @Test
    fun aPromoPlaysBeforeTheContent() {
        // A two-second promo from 0 to 2000 ms that cannot be skipped.
        val promo = """"promos":[{"contentId":"promo-1","catalogType":"promo","duration":2000,"start":0,"end":2000,"skippable":false,"skipOffset":-1}]"""
        // The run ends on progress with playerContext main, which arrives once the promo break is
        // over.
        val out = run(create(promo), call("attachListener"), call("load"), loaded, call("play"),
            until("event progressUpdate", "\"playerContext\":\"main\""), call("stop"))
        assertEquals(out.joinToString("\n"), listOf(
            "playerAdDidStartAdBreak PREROLL", "playerAdDidStart promo-1", "playerAdDidEnd promo-1",
            "playerAdDidEndAdBreak PREROLL"), out.adEvents())
        // The promo's start at 0 is announced as the only cue point.
        out.has("event playerAdDidProvide", "\"cuepoints\":[0]")
    }

    @Test
    fun aStopDuringAPromoLeavesTheNextPlaybackItsWholeBreak() {
        val promo = """"promos":[{"contentId":"promo-1","catalogType":"promo","duration":2000,"start":0,"end":2000,"skippable":false,"skipOffset":-1}]"""
        // stop comes while the promo is playing. The second load and play use fixed waits of 3 s
        // and 4 s instead of until lines.
        val out = run(create(promo), call("attachListener"), call("load"), loaded, call("play"),
            until("event playerAdDidStart", "promo-1"), call("stop"), call("load"), """{"wait":3000}""", call("play"),
            """{"wait":4000}""", call("stop"))
        // The second playback, from its load on, plays the promo's whole break.
        val again = out.drop(out.lastIndexOf("call QpNxgPlayer.load [0]"))
        // Only lines from the second load onward are checked, so the first playback's cut-short
        // break does not count.
        assertEquals(out.joinToString("\n"), listOf(
            "playerAdDidStartAdBreak PREROLL", "playerAdDidStart promo-1", "playerAdDidEnd promo-1",
            "playerAdDidEndAdBreak PREROLL"), again.adEvents())
    }

    @Test
    fun aMidrollPromoStartsOnlyWhenThePlayheadReachesIt() {
        // A 3 s promo from 4 s to 7 s of content.
        val promo = """"promos":[{"contentId":"promo-2","catalogType":"promo","duration":3000,"start":4000,"end":7000,"skippable":false,"skipOffset":-1}]"""
        val out = run(create(promo), call("attachListener"), call("load"), loaded, call("play"),
            until("event playerAdDidEndAdBreak"), call("stop"))
        // The first break start splits the output into content before the break and the break
        // itself.
        val breakStart = out.indexOfFirst { it.startsWith("event playerAdDidStartAdBreak") }
        // The content plays on from 0 before the break at 4 s starts. (The clip plays faster than real time, so the
        // updates before the break can be far apart.)
        val positionsBefore = out.take(breakStart).filter { it.startsWith("event progressUpdate") }
            .map { Regex("\"currentPosition\":(\\d+)").find(it)!!.groupValues[1].toInt() }
        // At least one progress update before the break must show a position past 0.
        assertTrue(out.joinToString("\n"), positionsBefore.any { it > 0 })
        // While the promo plays, its progress reports count down the time left, never the whole 3 s.
        val progress = out.subList(out.indexOfFirst { it.startsWith("event playerAdDidStart ") },
            out.indexOfFirst { it.startsWith("event playerAdDidEnd ") }).filter { it.startsWith("event playerAdDidChangeProgress") }
        // progress is printed as a quoted string, so a quoted 3000 would be the promo's full
        // length.
        assertTrue(out.joinToString("\n"), progress.isNotEmpty() && progress.none { it.contains("\"progress\":\"3000\"") })
    }

    @Test
    fun aDetachedListenerHearsNoMoreEvents() {
        val out = run(create(""""vmapURL":"${'$'}{backend}/ads/vmap""""), call("attachListener"), call("load"), loaded,
            call("play"), until("event progressUpdate"), call("detachListener"), """{"wait":3000}""", call("stop"))
        // Every line after the detachListener resolve, through the 3 s wait and the stop, must be
        // free of events.
        val after = out.drop(out.indexOf("resolve QpNxgPlayer.detachListener null"))
        assertTrue(after.joinToString("\n"), after.none { it.startsWith("event ") })
    }

    @Test
    fun anAdTagUrlPlaysTheContentWhenTheAdServiceServesNoAds() {
        // The run ends on the first content progress, by which point an ad would be playing if the
        // tag had served one.
        val out = run(create(""""adTagUrl":"${'$'}{backend}/ads/vast-tag""""), call("attachListener"), call("load"),
            loaded, call("play"), until("event progressUpdate"), call("isAdPlaying"), call("getCuePoints"), call("stop"))
        // 10000 ms is the stitched stream's own 10 s length.
        out.has("event progressUpdate", "\"duration\":10000")
        out.has("resolve QpNxgPlayer.isAdPlaying \"false\"")
        out.has("resolve QpNxgPlayer.getCuePoints []")
    }

    @Test
    fun aDaiStreamThatDoesNotStartFallsBackToTheContent() {
        // The DAI stream URL gets a 1000 ms timeout, and the run expects a failure event followed
        // by the plain content.
        val dai = """"adType":"DAI","contentSourceID":"cms-1","videoID":"video-1","imaDAIStreamURLLoadTimeoutMs":1000"""
        val out = run(create(dai), call("attachListener"), call("load"), loaded, call("play"),
            until("event progressUpdate"), call("getStreamId"), call("stop"))
        out.has("event playerAdDidFail", "\"errorCode\":266241")
        out.has("resolve QpNxgPlayer.createPlayer 0")
        out.has("event progressUpdate", "\"duration\":10000")
        // With no DAI stream started, getStreamId resolves null.
        out.has("resolve QpNxgPlayer.getStreamId null")
    }

    /**
     * org.json's put with a null value removes the key, so only the VAST source that was given
     * appears in the cue point.
     */
    private fun banner(vastInline: String?, vastRemote: String?): String {
        val cuePoint = JSONObject().put("adID", "banner-1").put("adType", "companion").put("adTitle", "Banner")
            .put("trackDisplayDurationMs", 30000).put("vastInline", vastInline).put("vastRemote", vastRemote)
        // playerID 4 is expected back in the bannerViewDidPresentAd event.
        val props = JSONObject().put("width", 300).put("height", 250).put("playerID", 4).put("adCuepointEvent", cuePoint)
        return JSONObject().put("view", "QpNxgBannerView").put("tag", 7).put("props", props).toString()
    }

    /** The ad server's requests, once the one named has come (trackers and fetches run off the main looper). */
    private fun requestsWith(request: String): List<String> {
        // Polls every 20 ms for up to 120 s, then returns a copy of all requests whether or not
        // the named one came.
        val end = System.currentTimeMillis() + 120_000
        while (request !in backend.requests && System.currentTimeMillis() < end) Thread.sleep(20)
        return backend.requests.toList()
    }

    @Test
    fun aBannerShowsTheCompanionOfACuePoint() {
        // Inline VAST from AdsArea for this backend's URL. The run ends when the banner presents
        // its ad.
        val out = run(banner(AdsArea.vastCompanion(backend.url()), null), until("event bannerViewDidPresentAd"))
        out.has("event bannerViewDidPresentAd", "\"bannerViewDidPresentAd\":true", "\"playerID\":4")
        // The wait is for the creativeView tracker, and the impression request is expected to be
        // among the requests by then.
        assertTrue(requestsWith("GET /ads/track/creativeView").contains("GET /ads/track/impression"))
    }

    @Test
    fun aBannerWhoseRemoteVastCannotBeFetchedReportsItsFailure() {
        val out = run(banner(null, backend.url() + "/ads/missing"), until("event bannerViewFailed"))
        // The wait ends once the missing VAST has been asked for.
        assertTrue(requestsWith("GET /ads/missing").contains("GET /ads/missing"))
        out.has("event bannerViewFailed")
        // A VAST that cannot be fetched means nothing is presented.
        assertFalse(out.joinToString("\n"), out.any { it.startsWith("event bannerViewDidPresentAd") })
    }
}
