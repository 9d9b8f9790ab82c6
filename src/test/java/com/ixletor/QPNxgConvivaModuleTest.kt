package com.ixletor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * QPNxgConvivaModule (QpNxgPlayerPackage registers it) reports a playback through
 * QPNxgConvivaReporter and AnalyticsHub; the Conviva SDK's stand-in only logs what it is given.
 */
@RunWith(RobolectricTestRunner::class)
class QPNxgConvivaModuleTest {

    private fun call(method: String, vararg args: String) =
        """{"module":"QPNxgConvivaModule","method":"$method","args":[${args.joinToString(",")}]}"""

    private fun run(vararg lines: String) = HostCalls.run(*lines)
        .filter { it.startsWith("resolve") || it.startsWith("reject") || it.startsWith("error") }

    /** What the stand-in SDK was given, and what AnalyticsHub logged. */
    private fun reported() = ShadowLog.getLogsForTag("Conviva").map { it.msg }
    private fun hubLog() = ShadowLog.getLogsForTag("od.d").map { it.msg }

    @Test
    fun reportsAPlayback() {
        val printed = run(
            call("initConviva", "\"customer-key\"", "\"https://gateway.invalid\""),
            call("buildConvivaAnalytics"),
            """{"wait":200}""",
            call("recordPlaybackStart", """{"isLive":false,"viewerId":"viewer-1","mediaName":"Clip","brand":"Acme"}"""),
            call("setMediaUrl", "\"https://cdn.invalid/clip.mp4\""),
            call("recordConvivaUserWaitStarted"),
            call("recordPlaybackError", "\"decoder failed\""),
            call("releaseConvivaState"),
            """{"wait":200}""",
            // Released: the reporter holds no analytics, so nothing more is reported.
            call("recordPlaybackError", "\"after release\""),
        )
        assertEquals(8, printed.count { it.startsWith("resolve QPNxgConvivaModule.") && it.endsWith(" null") })
        assertEquals(8, printed.size)
        // init ran before the build on the hub's one thread, so the analytics were bound to the client.
        assertTrue(hubLog().none { it.contains("not yet configured") })
        val sent = reported()
        val metadata = sent.single { it.startsWith("VideoAnalytics.setContentMetadata") }
        for (entry in listOf("Conviva.isLive=false", "Conviva.viewerId=viewer-1", "Conviva.assetName=Clip",
                "c3.cm.affiliate=Acme", "c3.cm.brand=Acme", "c3.cm.genre=NA", "Conviva.defaultResource=NA")) {
            assertTrue(entry, metadata.contains(entry))
        }
        assertEquals(
            listOf(
                "VideoAnalytics.updateMetadata {Conviva.streamUrl=https://cdn.invalid/clip.mp4}",
                "VideoAnalytics.reportEvent USER_WAIT_STARTED",
                "VideoAnalytics.reportPlaybackFailure decoder failed",
                "VideoAnalytics.cleanUp",
                "VideoAnalytics.release",
                "AdAnalytics.release",
            ),
            sent.drop(sent.indexOf(metadata) + 1),
        )
        val reporter = QPNxgConvivaReporter.getInstance()
        assertEquals(listOf(false, "viewer-1", "https://cdn.invalid/clip.mp4"),
            listOf(reporter.isLive(), reporter.getViewerId(), reporter.getStreamURL()))
    }

    @Test
    fun aPlayerWithConvivaEnabledReportsThroughTheReporter() {
        // createPlayer's isConvivaEnabled (with a customer key) puts the shared reporter on the player; its listener
        // hands the loaded player to the video analytics, whose ExoPlayer tracker reports the player's playback; the
        // player's stop ends and releases the session, with the tracker.
        val printed = run(
            call("initConviva", "\"customer-key\"", "\"https://gateway.invalid\""),
            call("buildConvivaAnalytics"),
            """{"wait":200}""",
            """{"module":"QpNxgPlayer","method":"createPlayer","args":[{"mediaURL":"${'$'}{backend}/static/microdrama-episode.mp4",""" +
                """"mediaType":"OTHER","isConvivaEnabled":true,"convivaOptions":{"convivaCustomerKey":"customer-key"}}]}""",
            """{"module":"QpNxgPlayer","method":"attachListener","args":[0]}""",
            """{"module":"QpNxgPlayer","method":"load","args":[0]}""",
            """{"wait":1000}""",
            """{"module":"QpNxgPlayer","method":"play","args":[0]}""",
            """{"wait":1500}""",
            """{"module":"QpNxgPlayer","method":"stop","args":[0]}""",
            """{"wait":200}""",
        )
        assertTrue(printed.toString(), printed.containsAll(listOf("resolve QpNxgPlayer.createPlayer 0",
            "resolve QpNxgPlayer.stop null")))
        val sent = reported()
        assertTrue(sent.toString(), sent.any { it.startsWith("VideoAnalytics.setPlayer ") && !it.endsWith(" null") })
        assertTrue(sent.toString(), sent.containsAll(listOf("VideoAnalytics.reportPlaybackEnded", "VideoAnalytics.release")))
        val tracked = sent.drop(sent.indexOfFirst { it.startsWith("VideoAnalytics.setPlayer ") })
        assertTrue(tracked.toString(), tracked.any { it.startsWith("VideoAnalytics.setPlayerMetadata") && it.contains("moduleName=EX-M3") })
        val states = tracked.filter { it.startsWith("VideoAnalytics.setPlaybackState Conviva.playback_state ") }.map { it.substringAfterLast(' ') }
        assertEquals(listOf("PAUSED", "PLAYING"), states.distinct().take(2))
        assertTrue(tracked.toString(), tracked.contains("VideoAnalytics.updateMetadata {Conviva.duration=3}"))
        // The last heartbeat, taken as the session is released, holds the play head after playing.
        val heads = tracked.filter { it.startsWith("VideoAnalytics.setPlaybackState Conviva.playback_head_time ") }
        assertTrue(heads.toString(), heads.last().substringAfterLast(' ').toLong() > 0)
    }

    @Test
    fun errorPaths() {
        val printed = run(
            // No customer key: the hub makes no client, so the analytics built are never bound to one.
            call("initConviva", "\"\"", "\"https://gateway.invalid\""),
            // Nothing built yet: nothing is reported, and the promise still resolves.
            call("recordPlaybackError", "\"before build\""),
            call("buildConvivaAnalytics"),
            """{"wait":200}""",
            // isLive of the wrong type: the module rejects.
            call("recordPlaybackStart", """{"isLive":"yes"}"""),
        )
        assertEquals(
            listOf(
                "resolve QPNxgConvivaModule.initConviva null",
                "resolve QPNxgConvivaModule.recordPlaybackError null",
                "resolve QPNxgConvivaModule.buildConvivaAnalytics null",
            ),
            printed.take(3),
        )
        assertTrue(printed[3], printed[3].startsWith("reject QPNxgConvivaModule.recordPlaybackStart "))
        assertEquals(4, printed.size)
        assertTrue(hubLog().containsAll(listOf("SDK NOT ready due to lack of customerKey",
            "buildVideoAnalytics() : ConvivaVideoAnalytics not yet configured")))
        assertTrue(reported().none { it.contains("before build") })
    }
}
