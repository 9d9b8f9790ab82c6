package com.ixletor.vstb7.player

import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The player core's own check (its playback jobs run through the QpNxgPlayer module: QpNxgPlayerModuleTest).
 */
@RunWith(RobolectricTestRunner::class)
class PlayerPlaybackTest {
    @Test
    fun buildNeedsTheApplication() {
        assertThrows(IllegalStateException::class.java) {
            PlayerBuilder().mediaURL("http://127.0.0.1/static/clip.mp4").build("not an application")
        }
    }
}
