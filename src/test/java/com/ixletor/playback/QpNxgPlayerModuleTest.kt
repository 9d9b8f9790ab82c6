/*
 * Drives the QpNxgPlayer module by handing HostCalls.run a script of JSON steps: module calls, a
 * view creation, plain waits, and waits that end once a printed line holds every "until" fragment.
 * The assertions then search the printed resolve, reject, event and activity lines with has and
 * resolvedArrays. Most tests first create player 0, attach the listener, load, and wait for LOADED
 * before they play or query. The shared strings create, loaded and started keep that order in one
 * place.
 */
package com.ixletor.playback

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.ixletor.HostCalls
import com.ixletor.has
import com.ixletor.resolvedArrays
import kotlin.math.abs
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The QpNxgPlayer module and the playback view through the example host, on a clear 4 s MP4 (English and French
 * audio) and its 2x2 thumbnail sprite (playback-thumbs-1.jpg, one solid colour a tile), which the loopback backend
 * serves from examples/media. Graphics are native, so the previews hold the sprite's pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QpNxgPlayerModuleTest {
    /**
     * ${'$'} keeps a literal ${backend} in the JSON rather than letting Kotlin interpolate it.
     */
    private val create = """{"module":"QpNxgPlayer","method":"createPlayer","args":[{"mediaURL":"${'$'}{backend}/static/playback-clip.mp4","mediaType":"OTHER"}]}"""

    /** Waits (up to 30 s, however loaded the machine) until the attached listener has seen the stream loaded. */
    private val loaded = """{"wait":30000,"until":["event stateChange","\"playbackState\":\"LOADED\""]}"""

    /** Waits until playback has started: the device's audio output renders the clip faster than real time, so a fixed wait could see it end. */
    private val started = """{"wait":30000,"until":["event stateChange","\"playbackState\":\"STARTED\""]}"""

    /**
     * The args are raw JSON, so the default "[0]" targets player 0, and callers pass extras
     * inline, such as "[0,2500]" for a seek.
     */
    private fun call(method: String, args: String = "[0]") = """{"module":"QpNxgPlayer","method":"$method","args":$args}"""

    @Test
    fun playsPausesSeeksAndStopsInThePlaybackView() {
        // The view step binds the playback view to player 0 by its playerID prop before load. The
        // seek then runs while paused, and the 1200 ms wait gives it time to land.
        val out = HostCalls.run(create, call("attachListener"),
            """{"view":"QpNxgPlaybackView","tag":1,"props":{"playerID":0}}""",
            call("load"), loaded, call("play"), started,
            call("pause"), call("seek", "[0,2500]"), """{"wait":1200}""", call("getCurrentTimeInWindowMs"),
            call("stop"), """{"wait":300}""", call("dispose"))
        out.has("resolve QpNxgPlayer.createPlayer 0")
        out.has("event stateChange", "\"playbackState\":\"STARTED\"", "\"playerID\":0")
        // 4000 is the clip's 4 s, reported in milliseconds.
        out.has("event progressUpdate", "\"duration\":4000")
        out.has("event stateChange", "\"playbackState\":\"PAUSED\"")
        // The position resolves as the JSON string "2500". Playback is paused, so it stays at the
        // seek target through the wait.
        out.has("resolve QpNxgPlayer.getCurrentTimeInWindowMs \"2500\"")
        out.has("event stateChange", "\"playbackState\":\"IDLE\"")
        out.has("resolve QpNxgPlayer.stop null")
    }

    @Test
    fun queuesItemsAfterTheStreamAndPlaysTheNextOne() {
        // Both items use the same file, told apart only by the ?item= query and by mediaId clip-2
        // and clip-3.
        val items = (2..3).joinToString(",", "[", "]") {
            """{"contentURL":"${'$'}{backend}/static/playback-clip.mp4?item=$it","mediaId":"clip-$it","mediaType":"OTHER"}"""
        }
        val out = HostCalls.run(create, call("attachListener"), call("load"), loaded,
            call("addMultipleItemsToQueue", "[0,$items]"), call("getAllItems"), call("hasNextItem"), call("playNext"),
            """{"wait":30000,"until":["event onMediaItemTransition","clip-2"]}""", call("getCurrentlyPlayingItem"),
            call("hasPreviousItem"), call("removeFromQueueWithIndex", "[0,2]"), call("getAllItems"))
        // The arrays come in call order: lists[0] is from before the removal and lists[1] from
        // after it.
        val lists = out.resolvedArrays("QpNxgPlayer.getAllItems")
        // The stream first (no media id), then the queued items.
        assertTrue(lists[0][0].getString("contentURL").endsWith("/static/playback-clip.mp4"))
        assertEquals(listOf("", "clip-2", "clip-3"), lists[0].map { it.getString("mediaId") })
        out.has("resolve QpNxgPlayer.hasNextItem true")
        out.has("event onMediaItemTransition", "\"mediaId\":\"clip-2\"")
        out.has("resolve QpNxgPlayer.getCurrentlyPlayingItem", "\"mediaId\":\"clip-2\"")
        out.has("resolve QpNxgPlayer.hasPreviousItem true")
        // Queue indices count the stream at index 0, so removing index 2 drops clip-3.
        assertEquals(listOf("", "clip-2"), lists[1].map { it.getString("mediaId") })
    }

    @Test
    fun listsTheAudioLanguagesAndTakesAPreferredOne() {
        // The 300 ms wait lets the French preference take effect before getSelectedTrack reads it.
        val out = HostCalls.run(create, call("attachListener"), call("load"), loaded,
            call("getAvailableTrackVariants", """[0,"AUDIO"]"""),
            call("setPreferredTrackVariant", """[0,"AUDIO",{"id":"3","languageCode":"fr","mimeType":"audio/mp4a-latm","type":"AUDIO"}]"""),
            """{"wait":300}""", call("getSelectedTrack", """[0,"AUDIO"]"""))
        out.has("resolve QpNxgPlayer.getAvailableTrackVariants", "\"languageCode\":\"en\"", "\"languageCode\":\"fr\"")
        out.has("resolve QpNxgPlayer.setPreferredTrackVariant null")
        out.has("resolve QpNxgPlayer.getSelectedTrack", "\"languageCode\":\"fr\"")
    }

    @Test
    fun givesTheStreamInformationOnlyOnceLoaded() {
        // The first getStreamInformation runs before load and must resolve null. The second runs
        // 500 ms into playback and must resolve an object holding bufferedRange.
        val out = HostCalls.run(create, call("attachListener"), call("getStreamInformation"), call("load"), loaded,
            call("play"), """{"wait":500}""", call("getStreamInformation"))
        out.has("resolve QpNxgPlayer.getStreamInformation null")
        out.has("resolve QpNxgPlayer.getStreamInformation {", "\"bufferedRange\"")
    }

    @Test
    fun givesASeekThumbnailFromTheSpriteOncePlaying() {
        // The expectations fit one tile per second over a 2x2 grid of 48x32 tiles: 2500 ms gives
        // tile index 2, the third, and 500 ms gives index 0, the first. Only the two previews
        // after the 3 s wait are checked.
        val out = HostCalls.run(
            """{"module":"QpNxgPlayer","method":"createPlayer","args":[{"mediaURL":"${'$'}{backend}/static/playback-clip.mp4","mediaType":"OTHER","keyframe":{"name":"${'$'}{backend}/static/playback-thumbs-~index~.jpg","columns":2,"rows":2,"width":48,"height":32,"frequency":1}}]}""",
            call("attachListener"), call("load"), loaded, call("play"), """{"wait":1500}""",
            call("getThumbnailPreview", "[0,2500]"), """{"wait":3000}""", call("getThumbnailPreview", "[0,2500]"),
            call("getThumbnailPreview", "[0,500]"))
        // Base64 PNGs of whole tiles: the third (blue) at 2.5 s, then the first (red) at 0.5 s.
        val previews = out.filter { it.startsWith("resolve QpNxgPlayer.getThumbnailPreview ") }.takeLast(2).map {
            // The payload is a JSON string literal. Wrapping it in brackets lets JSONArray
            // unescape it before the Base64 decoding.
            val png = Base64.decode(JSONArray("[" + it.substringAfter("getThumbnailPreview ") + "]").getString(0), Base64.DEFAULT)
            // decodeByteArray returns null for bytes it cannot decode, and assertTile then fails
            // on the size check.
            BitmapFactory.decodeByteArray(png, 0, png.size)
        }
        assertTile(Color.BLUE, previews[0])
        assertTile(Color.RED, previews[1])
    }

    /** A 48x32 preview of the given colour from corner to corner (JPEG leaves a few levels' difference). */
    private fun assertTile(colour: Int, preview: Bitmap?) {
        // The size check runs first, so a null preview fails here rather than at the !! below.
        assertEquals(48 to 32, preview?.width to preview?.height)
        // These sample the top-left corner, the centre and the bottom-right corner of a 48x32
        // tile.
        for ((x, y) in listOf(0 to 0, 24 to 16, 47 to 31)) {
            val pixel = preview!!.getPixel(x, y)
            // Shifts of 16, 8 and 0 pick the red, green and blue bytes, and alpha is not compared.
            // For example, against Color.BLUE, pixel 0xFF0306F8 passes with differences of 3, 6
            // and 7.
            assertTrue("pixel ($x,$y) is #${Integer.toHexString(pixel)}, not #${Integer.toHexString(colour)}",
                listOf(16, 8, 0).all { abs((pixel shr it and 0xff) - (colour shr it and 0xff)) <= 8 })
        }
    }

    @Test
    fun playsWithNativeControlsInThePlayerActivity() {
        // No load is needed before this call. The host prints the started activity with the
        // player's id in its extras.
        val out = HostCalls.run(create, call("playWithNativeControls"))
        out.has("resolve QpNxgPlayer.playWithNativeControls null")
        // The host starts the screen as the system does.
        out.has("activity PlayerActivity {\"playerID\":0}")
    }

    @Test
    fun reportsAStreamThatFails() {
        // Only the URL changes, so load hits a path the backend does not serve.
        val out = HostCalls.run(create.replace("playback-clip.mp4", "missing.mp4"), call("attachListener"),
            call("load"), """{"wait":30000,"until":["event error"]}""")
        out.has("event error", "\"playerID\":0")
    }

    @Test
    fun refusesAnUnknownPlayerAConfigWithoutURLAndHeartbeatCallsWithoutAManager() {
        // play and getAllItems target player 7 before any player exists. The createPlayer call has
        // no mediaURL. These three reject with Kotlin's default requireNotNull/checkNotNull
        // message.
        val out = HostCalls.run(call("play", "[7]"), call("getAllItems", "[7]"),
            """{"module":"QpNxgPlayer","method":"createPlayer","args":[{"mediaType":"OTHER"}]}""",
            create, call("setMultiStreamMode", "[0,true]"))
        out.has("reject QpNxgPlayer.play", "Required value was null.")
        out.has("reject QpNxgPlayer.getAllItems", "Required value was null.")
        out.has("reject QpNxgPlayer.createPlayer", "Required value was null.")
        // The reject comes even though player 0 was just created.
        out.has("reject QpNxgPlayer.setMultiStreamMode", "INVALID_PLAYER_ID")
    }
}
