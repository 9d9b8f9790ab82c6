/*
 * Runs QpNxgPlayer players with heartbeat, stream-concurrency and bookmark configs through
 * HostCalls on a loopback backend that the test starts itself. It checks both the printed lines
 * and the requests the backend recorded. Calls are interleaved with waits and with the user-token
 * answers that pending requests need, so the lines keep their order: sign in, create, load, play,
 * then the heartbeat calls. Each test instance has its own backend, and the After method stops it.
 */
package com.ixletor

import example.ExampleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rnhost.backend.Backend

/**
 * Heartbeat, stream concurrency and the player's bookmarks (createPlayer's heartbeatConfig, streamConcurrencyConfig
 * and bookmarkConfig, updateHeartbeatToken, setMultiStreamMode) through the example host, against the loopback
 * backend's heartbeat, stream and bookmark endpoints (rnhost.backend: HeartbeatArea, ConcurrencyArea, BookmarksArea).
 */
@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    /**
     * The backend serves examples/media; count reads its recorded request lines after the run.
     */
    private val backend = Backend.start(ExampleHost.ROOT.resolve("examples/media"))
    private val signIn = """{"module":"QPNxgPlatformAuthorizer","method":"initWithConfig","args":[{"clientID":"example-client","clientSecret":"example-secret","endpointURL":"${'$'}{backend}/oauth2/token","xClientID":"example-x-client"},false,null]}"""
    private val dispose = """{"module":"QPNxgPlatformAuthorizer","method":"dispose","args":[]}"""

    private fun player(method: String, vararg args: String) =
        """{"module":"QpNxgPlayer","method":"$method","args":[${args.joinToString(",")}]}"""

    /**
     * extra is spliced into the same object just before heartbeatConfig, so it must end with a
     * comma. With a 300 ms sync interval, several heartbeats fit into the waits.
     */
    private fun heartbeatPlayer(endpoint: String, extra: String = "") = player("createPlayer",
        """{"mediaURL":"${'$'}{backend}/static/ads/stitched.mp4","mediaType":"OTHER","enableHeartbeatService":true,$extra""" +
            """"heartbeatConfig":{"heartbeatServiceEndpoint":"${'$'}{backend}/platform/$endpoint","streamConcurrencyServiceEndpoint":"${'$'}{backend}/platform",""" +
            """"platformClient":{"id":"device-1","type":"androidmobile"},"heartbeatSyncIntervalMs":300,"contentId":"clip-1","heartbeatToken":"hb-token-1"}}""")

    /** Time for the requests, then JavaScript's answers with the user's token to those waiting (ids 0 to 3). */
    private fun answers(ms: Int = 500) = arrayOf("""{"wait":$ms}""") + (0..3).map {
        """{"module":"QPNxgPlatformAuthorizer","method":"completeUserAuthTokenFetch","args":[$it,"user-token-1",null]}"""
    }

    /**
     * Only exact matches count, so request must be the whole recorded line, such as PUT
     * /platform/heartbeat.
     */
    private fun count(request: String) = backend.requests.count { it == request }

    /**
     * Every run here passes the test's own backend and no extra packages, so all requests land in
     * one recorded list.
     */
    private fun run(vararg lines: String) = HostCalls.run(backend, listOf(), *lines)

    @After
    fun stop() {
        backend.stop()
    }

    @Test
    fun heartbeatsAndBookmarksReachTheBackendDuringPlaybackAndASecondStreamPastTheLimitIsRefused() {
        // Player 0 holds a stream through its heartbeat config. Player 1 reserves a stream on
        // load, and the long wait line names player 1's error event in its until list.
        val out = run(signIn,
            heartbeatPlayer("heartbeat", """"bookmarkConfig":{"bookmarkServiceEndpoint":"${'$'}{backend}/platform","bookmarkAssetID":"clip-1","bookmarkSyncIntervalMs":500,"bookmarkDeleteThreshold":0.95},"""),
            player("load", "0"), *answers(), player("play", "0"), *answers(), *answers(),
            player("updateHeartbeatToken", "0", "\"hb-token-2\""), player("setMultiStreamMode", "0", "true"), *answers(),
            player("createPlayer", """{"mediaURL":"${'$'}{backend}/static/microdrama-episode.mp4","mediaType":"OTHER",""" +
                """"streamConcurrencyConfig":{"streamConcurrencyServiceEndpoint":"${'$'}{backend}/platform",""" +
                """"platformClient":{"id":"device-2","type":"androidmobile"},"reserveStreamOnPlayerLoad":true}}"""),
            player("attachListener", "1"), player("load", "1"), *answers(),
            """{"wait":30000,"until":["event error","\"playerID\":1"]}""",
            player("stop", "0"), dispose)
        assertTrue(out.toString(), out.containsAll(listOf("resolve QpNxgPlayer.updateHeartbeatToken null",
            "resolve QpNxgPlayer.setMultiStreamMode null")))
        assertTrue(backend.requests.toString(), count("PUT /platform/heartbeat") >= 2 && count("PUT /platform/user/bookmark/create") >= 1)
        // Exactly two stream-create requests are expected, one for each player, even though the
        // second is refused.
        assertEquals(backend.requests.toString(), 2, count("PUT /platform/user/stream/create"))
        val refused = out.single { it.startsWith("event error ") }
        // The refusal wraps 131334 around the backend's 42901, and the line ends with playerID 1,
        // so it belongs to the second player.
        assertTrue(refused, refused.contains("\"errorCode\":131334") && refused.contains("\"errorCode\":42901") &&
            refused.endsWith("\"playerID\":1}"))
    }

    @Test
    fun inRpcModeThePlayersBookmarksGoToJavaScript() {
        // No sign-in runs here. In RPC mode the bookmark config's puts and deletes are expected as
        // putBookmark and deleteBookmark events for clip-3, and no request containing bookmark may
        // reach the backend.
        val out = run(
            player("createPlayer", """{"mediaURL":"${'$'}{backend}/static/playback-clip.mp4","mediaType":"OTHER","isRpcMode":true,""" +
                """"bookmarkConfig":{"bookmarkServiceEndpoint":"${'$'}{backend}/platform","bookmarkAssetID":"clip-3","bookmarkSyncIntervalMs":500,"bookmarkDeleteThreshold":0.9}}"""),
            player("load", "0"), """{"wait":500}""", player("play", "0"), """{"wait":1000}""",
            player("seek", "0", "3800"), """{"wait":1000}""", player("stop", "0"))
        assertTrue(out.toString(), out.any { it.startsWith("event putBookmark ") && it.contains("\"itemId\":\"clip-3\"") })
        assertTrue(out.toString(), out.any { it.startsWith("event deleteBookmark ") && it.contains("\"itemId\":\"clip-3\"") })
        assertTrue(backend.requests.toString(), backend.requests.none { it.contains("bookmark") })
    }

    @Test
    fun heartbeatCallsForAPlayerWithoutAHeartbeatManagerAreRefused() {
        // Signed out, createPlayer puts no heartbeat manager on the player.
        val out = run(heartbeatPlayer("heartbeat"),
            player("updateHeartbeatToken", "0", "\"hb-token-2\""), player("setMultiStreamMode", "0", "true"))
        // A player without a heartbeat manager is refused with a different code by each call:
        // PLAYER_NOT_FOUND and INVALID_PLAYER_ID.
        assertTrue(out.toString(), out.any { it.startsWith("reject QpNxgPlayer.updateHeartbeatToken {\"code\":\"PLAYER_NOT_FOUND\"") })
        assertTrue(out.toString(), out.any { it.startsWith("reject QpNxgPlayer.setMultiStreamMode {\"code\":\"INVALID_PLAYER_ID\"") })
    }

    @Test
    fun heartbeatsThatKeepFailingStopThePlayer() {
        // Three rounds of answers after play give the failing heartbeats time to reach the limit.
        val out = run(signIn, heartbeatPlayer("no-heartbeat-here"), player("attachListener", "0"),
            player("load", "0"), *answers(), player("play", "0"), *answers(), *answers(), *answers(), dispose)
        // No endpoint answers there: each heartbeat fails, and the second (the allowed maximum) stops the player.
        val error = out.single { it.startsWith("event error ") }
        // Exactly one error event is expected, carrying 131333.
        assertTrue(error, error.contains("\"errorCode\":131333"))
    }
}
