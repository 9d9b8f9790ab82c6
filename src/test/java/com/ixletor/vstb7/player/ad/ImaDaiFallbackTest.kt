package com.ixletor.vstb7.player.ad

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.player.ima.IMADaiAdsPlayerBuilder
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An IMA DAI request whose stream the ad service doesn't start (the IMA stand-in serves no stream), built as the
 * QpNxgPlayer module's handleViaDirectIMA builds it for an adType config: the player falls back to the content URL,
 * and an ad listener registered on it gets the stream error.
 */
@RunWith(RobolectricTestRunner::class)
class ImaDaiFallbackTest {

    @Test
    fun aStreamThatDoesNotStartFallsBackToTheContent() {
        val builder = IMADaiAdsPlayerBuilder()
        builder.mediaURL("http://127.0.0.1:9/content.mp4")
        builder.mediaType(MediaType.OTHER)
        builder.drmLicenseURL("")
        builder.drmScheme(DRMScheme.NONE)
        builder.setStreamURLLoadTimeoutMs(500)
        val result = runBlocking {
            builder.build(RuntimeEnvironment.getApplication(), VodSSAIAdsRequest(contentSourceId = "cms-1", videoId = "video-1"))
        }
        val player = (result as Result.Success).value
        assertEquals("http://127.0.0.1:9/content.mp4", player.contentURL)

        val ads = AdEvents()
        player.registerAdListener(ads)
        waitUntil("the stream error", seen = ads) { ads.errors.isNotEmpty() }
        assertEquals(266241, ads.errors[0].getErrorCode())
    }
}
