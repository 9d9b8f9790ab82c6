package com.ixletor.vstb7.player.ad.mediatailor

import android.view.MotionEvent

/**
 * MediaTailorPlayer extends this, so the ad player forwards clicks and touches.
 */
interface PALSessionClient {
    /**
     * Notifies the PAL session that an ad click has occurred.
     */
    fun sendAdClick()

    /**
     * Handler for when the user touches the ad playback view.
     */
    fun onVideoViewTouch(motionEvent: MotionEvent)
}
