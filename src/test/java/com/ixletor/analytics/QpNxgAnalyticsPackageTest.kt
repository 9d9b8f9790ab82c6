/*
 * Starts a loopback Backend serving examples/media before each test and stops it afterwards.
 * Before that it clears the SDK's ApplicationSession singleton through reflection. Tests send JSON
 * call lines through HostCalls.run with that backend; most sign in with QPNxgPlatformAuthorizer
 * before QPNxgAnalytics.initWithConfig and send dispose last. Events from the Pritenix provider
 * arrive at the backend's collector after the calls return, so keptEvents polls for them.
 */
package com.ixletor.analytics

import androidx.work.WorkManager
import com.ixletor.HostCalls
import com.ixletor.vstb7.QPDataBus
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.player.Player
import example.ExampleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rnhost.backend.Backend
import java.net.URL

/**
 * The analytics sessions through QpNxgAnalyticsPackage as the host calls them, with the Pritenix provider (the SDK's
 * copy, sending to the loopback backend's collector) and Conviva (on the stand-in of its SDK), and the loopback
 * backend's analytics endpoints.
 */
@RunWith(RobolectricTestRunner::class)
class QpNxgAnalyticsPackageTest {
    /**
     * Assigned in setUp, so each test gets its own backend and its own request log.
     */
    private lateinit var backend: Backend

    /**
     * Signs in against the backend's token endpoint. The runs that include it also send dispose as
     * their last line.
     */
    private val platform = """{"module":"QPNxgPlatformAuthorizer","method":"initWithConfig","args":[{"clientID":"example-client","clientSecret":"example-secret","endpointURL":"${'$'}{backend}/oauth2/token","xClientID":"x"},false,null]}"""
    private val dispose = """{"module":"QPNxgPlatformAuthorizer","method":"dispose","args":[]}"""
    /**
     * Configures both providers plus application and user details. The last argument is the
     * custom-events URL, and the first test expects it to be fetched as GET
     * /analytics/custom-events.
     */
    private val init = """{"module":"QPNxgAnalytics","method":"initWithConfig","args":[{"pritenixConfiguration":{"config_id":"config-1","config_url":"${'$'}{backend}/pritenix"},""" +
        """"convivaConfiguration":{"customer_key":"key-1"}},""" +
        """{"application":{"app_name":"App","app_version":"1.0","app_build":"1"},"user":{"userId":"user-1","userType":"registered"}},"${'$'}{backend}/analytics/custom-events"]}"""

    @Before
    fun setUp() {
        // The SDK keeps one ApplicationSession per app process; each test starts as a new process does.
        ApplicationSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // ExampleHost.ROOT locates the example media that the backend serves, including the clip
        // that createPlayer loads.
        backend = Backend.start(ExampleHost.ROOT.resolve("examples/media"))
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    /**
     * The empty list adds no packages beyond the host's own.
     */
    private fun run(vararg lines: String) = HostCalls.run(backend, listOf(), *lines)

    /** The events the collector kept, once [done] holds for them (the SDK sends from its own coroutines). */
    private fun keptEvents(done: (List<JSONObject>) -> Boolean): List<JSONObject> {
        // After the 20 s deadline the last list is returned even if done never held, and the
        // caller's assertion then shows what did arrive.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Each poll reads the collector's whole list again, so done always sees every event
            // kept so far.
            val kept = JSONArray(URL(backend.url() + "/pritenix/events").readText()).let { a -> List(a.length()) { a.getJSONObject(it) } }
            if (done(kept) || System.currentTimeMillis() > end) return kept
            Thread.sleep(100)
        }
    }

    /**
     * An event's name is stored under event.type. getJSONObject and getString throw if either part
     * is missing.
     */
    private val JSONObject.name get() = getJSONObject("event").getString("type")

    /**
     * The order matters. createPlaybackSession and createPlayer both resolve 0, and the session
     * calls pass those as their session and player ids. Login follows createUserSession, and
     * completeUserAuthTokenFetch comes 500 ms after the throttling setup.
     */
    @Test
    fun sessionsReportToTheProvider() {
        // The player comes from the QpNxgPlayer module (createPlayer publishes it as "Player-0"), loaded and played once attached.
        val lines = run(
            platform, init,
            """{"module":"QPNxgAnalytics","method":"start","args":[1200]}""",
            """{"module":"QPNxgAnalytics","method":"createPlaybackSession","args":[]}""",
            """{"module":"QpNxgPlayer","method":"createPlayer","args":[{"mediaURL":"${'$'}{backend}/static/microdrama-episode.mp4","mediaType":"OTHER"}]}""",
            """{"module":"QPNxgPlaybackSession","method":"start","args":[0,{"content":{"content_id":"clip-1","content_name":"Clip"},"playback_source":"search"}]}""",
            """{"module":"QPNxgPlaybackSession","method":"attachPlayer","args":[0,"0"]}""",
            """{"module":"QpNxgPlayer","method":"load","args":[0]}""",
            """{"wait":1000}""",
            """{"module":"QpNxgPlayer","method":"play","args":[0]}""",
            """{"wait":1500}""",
            """{"module":"QPNxgPlaybackSession","method":"stop","args":[0,null]}""",
            """{"module":"QPNxgAnalytics","method":"createUserSession","args":[]}""",
            """{"module":"QPNxgUserSession","method":"login","args":[{"userId":"user-1","userType":"subscribed"}]}""",
            """{"module":"QPNxgAnalytics","method":"initializeAnalyticsThrottling","args":[{"analyticsThrottlerServiceUrl":"${'$'}{backend}/analytics/throttler","analyticsThrottlerSyncInterval":30,"platformClient":{"id":"device-1","type":"androidmobile"}}]}""",
            """{"wait":500}""",
            """{"module":"QPNxgPlatformAuthorizer","method":"completeUserAuthTokenFetch","args":[0,"user-token-1",null]}""",
            """{"wait":1000}""",
            """{"module":"QPNxgAnalytics","method":"addErrorEvent","args":[{"app_error_code":4001,"app_error_message":"Catalog unavailable"}]}""",
            dispose,
        )
        // containsAll checks only that each resolve is present, not their order.
        assertTrue(lines.toString(), lines.containsAll(listOf("resolve QPNxgAnalytics.initWithConfig true",
            "resolve QPNxgAnalytics.createPlaybackSession 0", "resolve QpNxgPlayer.createPlayer 0",
            "resolve QPNxgPlaybackSession.attachPlayer null",
            "resolve QPNxgAnalytics.createUserSession null", "resolve QPNxgAnalytics.initializeAnalyticsThrottling null")))
        // Requests are recorded as a method and a path, so both endpoints must have been hit
        // during the run.
        assertTrue(backend.requests.toString(), backend.requests.contains("GET /analytics/custom-events") &&
            backend.requests.contains("POST /analytics/throttler"))
        // The throttler's refresh is scheduled with WorkManager.
        assertEquals(1, WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork("periodic_throttle_fetcher").get().size)
        // The SDK fetched its configuration, then sent the app's events and the attached player's, the playback
        // request with the adapter's container id, and the player's own playback events.
        assertTrue(backend.requests.toString(), backend.requests.contains("GET /pritenix/beacon/v2/config?configuration_id=config-1"))
        // Seven event names the collector must hold before the assertions run. keptEvents waits
        // until all are present or 20 s have passed.
        val wanted = listOf("app_start", "PlayerReady", "playback_request", "MediaRequest", "PlaybackStart", "login", "app_error")
        val kept = keptEvents { events -> events.map { it.name }.containsAll(wanted) }
        assertTrue(kept.map { it.name }.toString(), kept.map { it.name }.containsAll(wanted))
        val request = kept.first { it.name == "playback_request" }
        // The playback request carries the config_id given in init's pritenixConfiguration.
        assertEquals("config-1", request.getString("configuration_id"))
        assertTrue(request.toString(), request.getJSONObject("event").getJSONObject("attributes").has("container_id"))
        // The player's metrics: full volume is 100 percent, and at the start the clip is buffered ahead of the playhead.
        val start = kept.first { it.name == "PlaybackStart" }.getJSONObject("event").getJSONObject("metrics")
        assertEquals(100, start.getInt("volume_level_percent"))
        // optLong gives 0 when the key is absent, so a missing buffer length also fails this
        // check.
        assertTrue(start.toString(), start.optLong("buffer_length_ms") > 0)
        (QPDataBus["Player-0"] as Player).stop()
    }

    @Test
    fun sessionsBeforeInitWithConfigResolveNull() {
        // With no initWithConfig before it, the session call resolves null instead of rejecting.
        val lines = run("""{"module":"QPNxgAnalytics","method":"createPlaybackSession","args":[]}""")
        assertTrue(lines.toString(), lines.contains("resolve QPNxgAnalytics.createPlaybackSession null"))
    }

    @Test
    fun attachingAPlayerThatDoesNotExistIsRefused() {
        // No player 99 exists, since this run creates no player at all.
        val lines = run(platform, init,
            """{"module":"QPNxgAnalytics","method":"createPlaybackSession","args":[]}""",
            """{"module":"QPNxgPlaybackSession","method":"attachPlayer","args":[0,"99"]}""", dispose)
        assertTrue(lines.toString(), lines.any { it.startsWith("reject QPNxgPlaybackSession.attachPlayer") && it.contains("E_INVALID_PLAYER") })
    }

    @Test
    fun throttlingWithoutItsUrlIsRefused() {
        // The throttling config has no analyticsThrottlerServiceUrl, and exactly one reject is
        // expected.
        val lines = run(platform, init,
            """{"module":"QPNxgAnalytics","method":"initializeAnalyticsThrottling","args":[{"platformClient":{"id":"device-1","type":"androidmobile"}}]}""",
            dispose)
        val reject = lines.single { it.startsWith("reject ") }
        assertTrue(reject, reject.contains("\"code\":\"Analytics Error\""))
    }

    @Test
    fun aReservedEventNameIsReportedAsAnError() {
        // No sign-in here. addEvent is given app_start, and the test expects it to come back as an
        // app_error event whose error attribute is 2051.
        run(init, """{"module":"QPNxgAnalytics","method":"start","args":[0]}""",
            """{"module":"QPNxgAnalytics","method":"addEvent","args":[{"event":"app_start"}]}""")
        // last picks the newest app_error if more than one was kept.
        val error = keptEvents { events -> events.any { it.name == "app_error" } }.last { it.name == "app_error" }
        assertEquals("2051", error.getJSONObject("event").getJSONObject("attributes").getString("error"))
    }

    @Test
    fun aProviderWithoutItsKeyFailsInitWithConfig() {
        // The Conviva key is empty and no Pritenix configuration is given. initWithConfig is
        // expected to reject with code 16779270.
        val lines = run("""{"module":"QPNxgAnalytics","method":"initWithConfig","args":[{"convivaConfiguration":{"customer_key":""}},{}, null]}""")
        val reject = lines.single { it.startsWith("reject ") }
        assertTrue(reject, reject.contains("\"code\":\"16779270\""))
    }
}
