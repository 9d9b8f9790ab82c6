/*
 * Exercises the app's cast screens by handing HostCalls.run scripts of module calls, view taps,
 * clicks, an activity launch and a command from another sender, then checks the printed activity,
 * screen and event lines. The first test initialises the cast authorizer and its listener, opens
 * the expanded controls, and taps Cast to start a session. The second connects through the route
 * button view and has the other sender load media with text and audio tracks. It then opens
 * CastControlActivity and picks a subtitle. Finally it reads the active track ids straight from
 * the Cast SDK's current session.
 */
package com.syvivo.ott

import com.google.android.gms.cast.framework.CastContext
import com.ixletor.HostCalls
import com.ixletor.has
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's cast screens through the example host, as MainApplication's package registers the CastControl module, on
 * the stand-in cast device.
 */
@RunWith(RobolectricTestRunner::class)
class CastControlTest {
    private val authorizer = """{"module":"QPNxgCastAuthorizer","method":"initWithConfig","args":[]}"""
    private val listener = """{"module":"QPNxgCastAuthorizer","method":"attachListener","args":[]}"""

    @Test
    fun startCastControlActivityOpensTheExpandedControlsWithTheMetadataAndACastButton() {
        // Clicking Cast on the opened screen is the step whose session the castSessionStarted
        // event reports.
        val out = HostCalls.run(authorizer, listener,
            """{"module":"CastControl","method":"startCastControlActivity","args":[{"title":"Movie One",""" +
                """"metaData":"2024","ratings":["PG-13"],"videoQualityList":["HD","SD"]}]}""",
            """{"click":"Cast"}""")
        // The second fragment is the extras object's printed form, with its fields in that order.
        out.has("activity ExpandedControlsActivity {\"metaData\":",
            "ratings=[PG-13], metaData=2024, title=Movie One, videoQualityList=[HD, SD]")
        out.has("event castSessionStarted", "stand-in-cast-device-1")
    }

    @Test
    fun castControlScreenShowsTheMetadataAndPicksASubtitleTrackOnTheCastMedia() {
        // Clicking view tag 1, the route button, connects the session. The other sender then loads
        // media whose active tracks start as ids 3 and 1, and the 300 ms wait lets that status
        // arrive.
        val out = HostCalls.run("""{"view":"QpNxgMediaRouteBtnView","tag":1}""", """{"click":1}""",
            """{"otherSender":{"contentId":"trailer-1","textTracks":["en","es"],"audioTracks":["en"],"activeTracks":[3,1]}}""",
            """{"wait":300}""",
            """{"activity":"com.syvivo.ott.views.CastControlActivity","extras":{"metaData":{"class":""" +
                """"cast.metadata.CastMetaData","title":"Trailer One","subtitle":"Official trailer","body":["Row 1","Row 2"]}}}""",
            """{"click":"Subtitles"}""", """{"click":"español"}""", """{"wait":300}""")
        // These are the screen's labels in display order: the metadata title, subtitle and body
        // rows, then the device line and the transport controls.
        out.has("screen [\"Close\",\"Trailer One\",\"Cast\",\"Official trailer\",\"Row 1\",\"Row 2\"," +
            "\"Casting to Stand-in Cast Device\",\"00:00\",\"-10 s\",\"Pause\",\"+10 s\",\"Subtitles\"")
        // The active English subtitle is checked, though the audio track comes first among the active tracks.
        out.has("screen [\"( ) Off\",\"(x) English\",\"( ) español\"]")
        out.has("event subTitleSelected {\"displayName\":\"español\",\"languageCode\":\"es\",\"type\":\"TEXT\"}")
        // Each !! fails the test if there is no session, media client or status. The test expects
        // the English subtitle's id 1 to be replaced by español's id 2, while id 3 stays.
        val media = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).sessionManager
            .currentCastSession!!.remoteMediaClient!!.mediaStatus!!
        // The audio track stays active beside the new subtitle.
        assertArrayEquals(longArrayOf(3, 2), media.activeTrackIds)
    }
}
