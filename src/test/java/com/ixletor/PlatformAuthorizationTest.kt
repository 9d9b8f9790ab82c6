/*
 * Signs in with QPNxgPlatformAuthorizer and drives QPNxgContentAuthorizer through HostCalls, then
 * checks the printed lines for the token, device registration, playback authorization and
 * refusals. The content authorizer needs the platform authorizer configured first. Its calls ask
 * JavaScript for the user's token through a fetchUserAuthorizationToken event, which
 * completeUserAuthTokenFetch answers with the callback ID. Each test that signs in ends by
 * disposing both, the content authorizer first.
 */
package com.ixletor

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Sign-in (QPNxgPlatformAuthorizer) and content authorization (QPNxgContentAuthorizer) through the example host,
 * against the loopback backend's platform endpoints (rnhost.backend.PlatformAuthArea).
 */
@RunWith(RobolectricTestRunner::class)
class PlatformAuthorizationTest {
    private val signIn = """{"module":"QPNxgPlatformAuthorizer","method":"initWithConfig","args":[{"clientID":"example-client","clientSecret":"example-secret","endpointURL":"${'$'}{backend}/oauth2/token","xClientID":"example-x-client"},false,null]}"""
    private val contentAuth = """{"module":"QPNxgContentAuthorizer","method":"initWithConfig","args":[{"clientRegistrationEndpointURL":"${'$'}{backend}/platform","contentAuthEndpointURL":"${'$'}{backend}/platform","platformClient":{"id":"device-1","type":"androidmobile"}}]}"""
    /**
     * This line always answers callback ID 0 and is sent after each request, while the event check
     * only requires that ID 0 was issued once.
     */
    private val userToken = """{"module":"QPNxgPlatformAuthorizer","method":"completeUserAuthTokenFetch","args":[0,"user-token-1",null]}"""
    /**
     * The content authorizer, which depends on the shared platform authorizer, is disposed before
     * it.
     */
    private val dispose = arrayOf(
        """{"module":"QPNxgContentAuthorizer","method":"dispose","args":[]}""",
        """{"module":"QPNxgPlatformAuthorizer","method":"dispose","args":[]}""")

    /**
     * Only mediaID varies. movie-1 is expected to authorize to a URL containing /static/clear.mp4,
     * and not-in-catalogue to be rejected.
     */
    private fun authorize(mediaID: String) =
        """{"module":"QPNxgContentAuthorizer","method":"authorizePlayback","args":[{"mediaID":"$mediaID","mediaType":"MP4","consumptionType":"VOD","catalogType":"movie","drmType":"NONE","quality":"MEDIUM","deliveryType":"STREAMING"},null],"timeout":2000}"""

    @Test
    fun signInGetsThePlatformAccessToken() {
        val out = HostCalls.run(signIn,
            """{"module":"QPNxgPlatformAuthorizer","method":"ensureAuthorization","args":[]}""", *dispose)
        out.has("resolve QPNxgPlatformAuthorizer.initWithConfig")
        // The Bearer token type and the 3600-second expiry are what the test expects the token
        // endpoint to return.
        out.has("resolve QPNxgPlatformAuthorizer.ensureAuthorization", "\"tokenType\":\"Bearer\"", "\"tokenExpiresInSeconds\":3600")
    }

    @Test
    fun registersTheDeviceWithTheUsersTokenAndAuthorizesPlayback() {
        // Registration, then two authorizations, each followed by the user-token answer and a 1000
        // ms wait, so each request has its token before the next call.
        val out = HostCalls.run(signIn, contentAuth,
            """{"module":"QPNxgContentAuthorizer","method":"ensureClientRegistration","args":[],"timeout":2000}""",
            userToken, """{"wait":1000}""",
            authorize("movie-1"), userToken, """{"wait":1000}""",
            authorize("not-in-catalogue"), userToken, """{"wait":1000}""", *dispose)
        out.has("event fetchUserAuthorizationToken", "\"userAuthCallbackID\":0")
        out.has("resolve QPNxgContentAuthorizer.ensureClientRegistration")
        out.has("resolve QPNxgContentAuthorizer.authorizePlayback", "\"contentID\":\"movie-1\"", "/static/clear.mp4")
        // The rejection wraps 131334 around the backend's 40401 for the unknown media ID.
        out.has("reject QPNxgContentAuthorizer.authorizePlayback", "\"errorCode\":131334", "\"errorCode\":40401")
    }

    @Test
    fun aConfigWithoutTheContentAuthorizationEndpointIsRefused() {
        // The config lacks contentAuthEndpointURL and platformClient. The expected message is the
        // default of Kotlin's requireNotNull and checkNotNull, and isConfigured stays false
        // afterwards.
        val out = HostCalls.run(signIn,
            """{"module":"QPNxgContentAuthorizer","method":"initWithConfig","args":[{"clientRegistrationEndpointURL":"${'$'}{backend}/platform"}]}""",
            """{"module":"QPNxgContentAuthorizer","method":"isConfigured","args":[]}""", *dispose)
        out.has("reject QPNxgContentAuthorizer.initWithConfig", "Required value was null")
        out.has("resolve QPNxgContentAuthorizer.isConfigured false")
    }

    @Test
    fun callsBeforeConfigurationAreRefused() {
        // No sign-in precedes these calls, so all three are refused.
        val out = HostCalls.run(
            """{"module":"QPNxgPlatformAuthorizer","method":"ensureAuthorization","args":[]}""",
            """{"module":"QPNxgContentAuthorizer","method":"ensureClientRegistration","args":[]}""",
            contentAuth)
        out.has("reject QPNxgPlatformAuthorizer.ensureAuthorization", "PlatformAuthorizer not configured yet")
        out.has("reject QPNxgContentAuthorizer.ensureClientRegistration", "contentAuthorizer is not configured")
        // the content authorizer's services need the shared PlatformAuthorizer
        out.has("reject QPNxgContentAuthorizer.initWithConfig", "PlatformAuthorizer is required")
    }

    @Test
    fun aWrongClientSecretFailsTheSignIn() {
        // Only the secret changes. The failure is expected at ensureAuthorization, when the token
        // is fetched, and initWithConfig is not checked.
        val out = HostCalls.run(signIn.replace("example-secret", "wrong-secret"),
            """{"module":"QPNxgPlatformAuthorizer","method":"ensureAuthorization","args":[]}""", *dispose)
        out.has("reject QPNxgPlatformAuthorizer.ensureAuthorization", "AccessToken fetch failed")
    }

    @Test
    fun aUserTokenErrorFromJavaScriptFailsTheRegistration() {
        val out = HostCalls.run(signIn, contentAuth,
            """{"module":"QPNxgContentAuthorizer","method":"ensureClientRegistration","args":[],"timeout":2000}""",
            """{"module":"QPNxgPlatformAuthorizer","method":"completeUserAuthTokenFetch","args":[0,null,{"errorCode":7,"errorDescription":"user signed out"}]}""",
            """{"wait":1000}""", *dispose)
        // AuthorizedHttpCall turns the delegate's error into an interrupted call (65796)
        out.has("reject QPNxgContentAuthorizer.ensureClientRegistration", "\"errorCode\":65796")
    }
}
