package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.bookmarks.BookmarksFactory
import com.ixletor.vstb7.bookmarks.BookmarksManager
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.platform.PlatformAuthConfig
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.UserAuthorizationDelegate
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyFactory
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyManager
import example.ExampleHost.idle
import java.lang.reflect.Proxy
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rnhost.backend.Backend

/**
 * Job 10 and createPlayer's bookmark manager: the heartbeat, stream-concurrency and bookmark managers that
 * QpNxgPlayerModule.createPlayer puts on a composable player, against the loopback backend. The player is a
 * stand-in that plays nothing: the test moves it through its states as a playing player would.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerManagersTest {
    private val backend = Backend.start(null)
    private val platform = "${backend.url()}/platform"
    private val authorizer = PlatformAuthorizer.Builder()
        .withConfig(
            PlatformAuthConfig.Builder().id("example-client").secret("example-secret").xClientId("example-x-client")
                .tokenEndPointURL("${backend.url()}/oauth2/token").build()
        )
        .userAuthorizationDelegate(object : UserAuthorizationDelegate {
            override fun fetchUserAuthorizationToken(callback: Callback<UserAuthorizationData, Error>) =
                callback.complete(UserAuthorizationData("user-token-1"), null)
        })
        .build(RuntimeEnvironment.getApplication())

    /** Keeps its listeners and state, stands 30 s into a 60 s VOD stream, and records an abort. */
    private class StandInPlayer {
        val listeners = CopyOnWriteArrayList<Player.Listener>()
        @Volatile var state = PlaybackState.IDLE
        @Volatile var aborted: Error? = null
        val player = Proxy.newProxyInstance(Player::class.java.classLoader, arrayOf(Player::class.java)) { proxy, method, args ->
            when (method.name) {
                "addListener" -> listeners.add(args[0] as Player.Listener).let { null }
                "abort" -> { aborted = args[0] as Error; null }
                "getPlaybackState" -> state
                "getCurrentTimeInWindowMs" -> 30_000L
                "getCurrentWindowDurationMs" -> 60_000L
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                else -> when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    java.lang.Long.TYPE -> 0L
                    Integer.TYPE -> 0
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        } as Player

        fun enter(playbackState: PlaybackState) {
            state = playbackState
            listeners.forEach { it.onStateChange(playbackState, BufferingState.INACTIVE, SeekingState.INACTIVE) }
        }
    }

    private fun count(request: String) = backend.requests.count { URLDecoder.decode(it, "UTF-8") == request }

    @After
    fun stop() {
        authorizer.dispose()
        backend.stop()
    }

    @Test
    fun heartbeatsAndBookmarksReachTheServerDuringPlaybackAndASecondStreamPastTheLimitIsRefused() {
        val first = StandInPlayer()
        val playing = composablePlayerWith(first.player)
        val heartbeatManager = HeartbeatFactory.createHeartbeatManager(
            contentId = "movie-1", deviceId = "device-1", heartbeatToken = "hb-token-1",
            heartbeatConfiguration = HeartbeatConfiguration(
                streamConcurrencyEndPointURL = platform, heartbeatEndPointURL = "$platform/heartbeat",
                heartbeatSyncIntervalMs = 300
            ),
            platformAuthorizer = authorizer, player = playing
        )
        BookmarksFactory.createBookmarksManager(
            playing, authorizer, BookmarksManager.BookmarksConfiguration("movie-1", platform, bookmarkSyncIntervalMs = 300)
        )
        playing.load()
        first.enter(PlaybackState.STARTED)
        heartbeatManager.updateHeartbeatToken("hb-token-2")

        assertTrue(idle(10_000) { count("PUT /platform/heartbeat") >= 2 && count("PUT /platform/user/bookmark/create") >= 1 })
        assertEquals(1, count("PUT /platform/user/stream/create"))

        val second = StandInPlayer()
        StreamConcurrencyFactory.createStreamConcurrencyManager(
            composablePlayerWith(second.player), authorizer,
            StreamConcurrencyManager.StreamConcurrencyConfiguration(
                platform, object : PlatformClient by PlatformClient.Default { override val id = "device-2" },
                reserveStreamOnPlayerLoad = true
            )
        ).player.load()

        assertTrue(idle(10_000) { second.aborted != null })
        assertEquals(131334, second.aborted!!.getErrorCode())
        assertEquals(42901, second.aborted!!.getInternalError()!!.getErrorCode())
        assertNull(first.aborted)

        // Playback ends: the first stream is released and the heartbeats stop.
        first.enter(PlaybackState.IDLE)
        assertTrue(idle(10_000) { count("DELETE /platform/user/stream/delete/device-1") == 1 })
    }

    @Test
    fun heartbeatsThatKeepFailingAbortThePlayer() {
        val stream = StandInPlayer()
        val playing = composablePlayerWith(stream.player)
        HeartbeatFactory.createHeartbeatManager(
            contentId = "movie-1", deviceId = "device-1", heartbeatToken = "hb-token-1",
            heartbeatConfiguration = HeartbeatConfiguration(
                heartbeatEndPointURL = "$platform/no-heartbeat-here", heartbeatSyncIntervalMs = 200
            ),
            platformAuthorizer = authorizer, player = playing
        )
        playing.load()
        stream.enter(PlaybackState.STARTED)

        assertTrue(idle(10_000) { stream.aborted != null })
        // No endpoint answers there: each heartbeat fails, and the second (the allowed maximum) aborts.
        assertEquals(131333, stream.aborted!!.getErrorCode())
    }
}
