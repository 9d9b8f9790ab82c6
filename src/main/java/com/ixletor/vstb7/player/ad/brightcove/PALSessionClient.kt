/*
 * Declares two calls: one taking video view touch events, one for ad clicks.
 */
package com.ixletor.vstb7.player.ad.brightcove

import android.view.MotionEvent

interface PALSessionClient {
    fun onVideoViewTouch(motionEvent: MotionEvent)

    fun sendAdClick()
}
