/*
 * Each test sends QPNxgCastAuthorizer calls through the example host as JSON lines. A
 * QpNxgMediaRouteBtnView tagged 1 is created and then clicked to connect to the cast device. Runs
 * without the button and the click have no cast session, and wait lines give the device time to
 * answer before the next call.
 */
package com.ixletor.cast

import com.ixletor.HostCalls
import com.ixletor.has
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Chromecast (QPNxgCastAuthorizer and the cast button QpNxgMediaRouteBtnView) through the example host, on the
 * stand-in cast device.
 */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    /**
     * VOD DASH media without DRM, passed as castMedia's first argument. Four nulls fill its
     * remaining arguments.
     */
    private val media = """{"mediaID":"movie-1","title":"Movie One","consumptionType":"VOD","catalogType":"Movie",""" +
        """"imageURI":"https://example.com/movie-1.jpg","mediaType":"DASH","drmType":"NONE"}"""
    private val button = """{"view":"QpNxgMediaRouteBtnView","tag":1}"""
    /**
     * Clicks the view with tag 1, which is the cast button defined above.
     */
    private val tap = """{"click":1}"""
    private val signIn = """{"module":"QPNxgPlatformAuthorizer","method":"initWithConfig","args":[{"clientID":"example-client","clientSecret":"example-secret","endpointURL":"${'$'}{backend}/oauth2/token","xClientID":"example-x-client"},false,null]}"""
    private val userToken = """{"module":"QPNxgPlatformAuthorizer","method":"completeUserAuthTokenFetch","args":[0,"user-token-1",null]}"""

    /**
     * Builds one call line with the arguments joined as raw JSON, so string arguments must carry
     * their own quotes.
     */
    private fun call(method: String, vararg args: String) =
        """{"module":"QPNxgCastAuthorizer","method":"$method","args":[${args.joinToString(",")}]}"""

    private fun wait(ms: Int) = """{"wait":$ms}"""

    @Test
    fun castsPlaysPausesSeeksAndStopsOnTheDeviceTheButtonConnects() {
        // attachListener comes before castMedia so that session and state events are printed. The
        // 1500 ms wait lets playback start and report progress before pauseCast.
        val out = HostCalls.run(call("initWithConfig"), button, tap, call("attachListener"),
            call("castMedia", media, "null", "null", "null", "null"), wait(1500),
            call("pauseCast"), wait(200), call("playCast"), wait(200), call("seek", "60000"), wait(300),
            call("stopCast"), wait(300), call("getCastPlaybackState"))
        out.has("event castSessionStarted", "\"castDeviceID\":\"stand-in-cast-device-1\"")
        out.has("event castStateChange", "\"playbackState\":\"STARTED\"", "\"bufferingState\":\"INACTIVE\"")
        // The first progress update is expected at 1000 ms.
        out.has("event castProgressUpdate", "\"currentPosition\":1000")
        out.has("event castStateChange", "\"playbackState\":\"PAUSED\"")
        out.has("event castStateChange", "\"seekingState\":\"ACTIVE\"")
        // After stopCast the playback state reads IDLE.
        out.has("resolve QPNxgCastAuthorizer.getCastPlaybackState \"IDLE\"")
    }

    /** The user's token comes from the platform sign-in module (JavaScript's answer to fetchUserAuthorizationToken). */
    @Test
    fun authorizesTheUserOnTheDevice() {
        // authorizeUserData carries its own 1000 ms timeout on the line, and userToken follows it
        // in the same run.
        val out = HostCalls.run(signIn, call("initWithConfig"), button, tap,
            """{"module":"QPNxgCastAuthorizer","method":"authorizeUserData","args":[{"platformClient":{"id":"device-1","type":"androidmobile"},"castDeviceID":"stand-in-cast-device-1"}],"timeout":1000}""",
            userToken, wait(300))
        out.has("event fetchUserAuthorizationToken")
        out.has("resolve QPNxgCastAuthorizer.authorizeUserData null")
    }

    @Test
    fun castMediaWithNoSessionCastsNothing() {
        // Without the button and the click there is no session. castMedia prints no event, and the
        // state comes back as an empty string.
        val out = HostCalls.run(call("initWithConfig"), call("castMedia", media, "null", "null", "null", "null"),
            wait(300), call("getCastPlaybackState"))
        assertFalse(out.any { it.startsWith("event ") })
        out.has("resolve QPNxgCastAuthorizer.getCastPlaybackState \"\"")
    }

    @Test
    fun playWithNoMediaOnTheDeviceIsACastError() {
        // playCast with nothing cast yet reports a castError event carrying 2001, rather than a
        // reject.
        val out = HostCalls.run(call("initWithConfig"), button, tap, call("attachListener"), call("playCast"), wait(300))
        out.has("event castError", "2001", "No current media session")
    }

    @Test
    fun authorizeUserDataWithoutACastDeviceIdIsRejected() {
        // castDeviceID is left out of the request on purpose.
        val out = HostCalls.run(call("initWithConfig"),
            """{"module":"QPNxgCastAuthorizer","method":"authorizeUserData","args":[{"platformClient":{"id":"device-1","type":"androidmobile"}}],"timeout":500}""")
        out.has("reject QPNxgCastAuthorizer.authorizeUserData", "castDeviceID not found")
    }

    @Test
    fun anUnknownTrackTypeIsRejected() {
        // bogus is not a track type, and the reject message names it.
        val out = HostCalls.run(call("initWithConfig"), call("setCastPreferredTrackVariant", "\"bogus\"", "{}"), wait(300))
        out.has("reject QPNxgCastAuthorizer.setCastPreferredTrackVariant", "bogus")
    }
}
