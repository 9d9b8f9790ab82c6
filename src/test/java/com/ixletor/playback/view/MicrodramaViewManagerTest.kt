package com.ixletor.playback.view

import com.ixletor.HostCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The microdrama feed, created through its view manager (MicrodramaView) as React Native creates it, on three-second
 * episodes served by the loopback backend.
 */
@RunWith(RobolectricTestRunner::class)
class MicrodramaViewManagerTest {

    private fun video(episode: Int, url: String = "${'$'}{backend}/static/microdrama-episode.mp4?episode=$episode") =
        """{"mediaUrl":"$url","episodeNumber":$episode,"isEntitledToPlay":true,"mediaType":"OTHER"}"""

    private fun view(tag: Int, videos: List<String>, title: String = "A Microdrama", config: String = "") =
        """{"view":"MicrodramaView","tag":$tag,"props":{$config"data":{"videos":[${videos.joinToString(",")}],""" +
            """"metadata":{"id":"series","title":"$title","totalEpisodes":${videos.size},""" +
            """"imageMetadata":{"cover":"","background":"","provider":"OTHER"}},"userStatus":{"isFavorite":false}}}}"""

    /**
     * The view events, without the backend's port and the playback state changes. The feed reports the current
     * episode again whenever it recomposes, so a repeat of the event before is left out.
     */
    private fun events(printed: List<String>) = printed
        .filter { it.startsWith("view-event") && !it.contains("onPlaybackStateChange") }
        .map { it.replace(Regex("http://[^/]+/static/"), "/static/") }
        .let { events -> events.filterIndexed { i, event -> i == 0 || event != events[i - 1] } }

    @Test
    fun twoEpisodesChangeEpisodeAndToggleTheFavourite() {
        val printed = HostCalls.run(
            view(2, listOf(video(1), video(2))),
            """{"wait":300}""",
            """{"tap":{"tag":2}}""",
            """{"tap":{"tag":2,"label":"Add to favorites"}}""",
            // New data (another title) with the same favourite status keeps the toggled favourite.
            view(2, listOf(video(1), video(2)), title = "A Microdrama, retitled"),
            """{"tap":{"tag":2,"label":"Remove from favorites"}}""",
            """{"wait":8000}""",
        )
        val episode = """view-event 2 onEpisodeChange {"microdramaVideo":{"episodeNumber":%d,"isEntitledToPlay":true,""" +
            """"mediaType":"OTHER","mediaUrl":"/static/microdrama-episode.mp4?episode=%d"}}"""
        assertEquals(
            listOf(
                episode.format(1, 1),
                """view-event 2 onFavoriteToggle {"isFavorite":true}""",
                """view-event 2 onFavoriteToggle {"isFavorite":false}""",
                // The first episode played to its end and the feed moved on.
                episode.format(2, 2),
            ),
            events(printed).take(4),
        )
    }

    @Test
    fun theConfigSetsHowLongTheControlsStay() {
        val printed = HostCalls.run(
            view(5, listOf(video(1)), config = """"config":{"autoHideDelayMs":500,"endBehaviour":"pause"},"""),
            """{"wait":300}""",
            """{"tap":{"tag":5}}""",
            """{"wait":1500}""",
            """{"tap":{"tag":5,"label":"Add to favorites"}}""",
        )
        // The controls hid after half a second, not the default five.
        assertTrue(printed.toString(), printed.contains("error tap no Add to favorites"))
    }

    @Test
    fun dataWithNoVideosSuggestsOtherTitles() {
        val printed = HostCalls.run(view(3, emptyList()), """{"wait":300}""")
        assertEquals(listOf("""view-event 3 onShowRecommendation {"action":null}"""), events(printed))
    }

    @Test
    fun anEpisodeThatIsNoVideoReportsTheError() {
        val printed = HostCalls.run(view(4, listOf(video(1, "data:,not-a-video"))), """{"wait":1000}""")
        assertTrue(printed.toString(), printed.any { it.startsWith("view-event 4 onError {\"error\":{") })
        assertTrue(printed.toString(), printed.any { it.startsWith("view-event 4 onPlaybackStateChange") && it.contains("\"playbackState\":\"error\"") })
    }
}
