/*
 * Callbacks for ad playback events, each with an empty default body, so implementers override only
 * what they need; the break callbacks may receive null info.
 */
package com.ixletor.vstb7.player.ad

import com.ixletor.vstb7.error.Error

interface AdEventListener {
    fun onAdError(error: Error) {}
    fun onAdCuePointsAvailable(cuePoints: LongArray) {}
    fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {}
    fun onAdStart(adInfo: AdInfo) {}
    fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {}
    fun onAdEnd(adInfo: AdInfo) {}
    fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) {}
    fun onAdRawEvent(adRawEvent: Any) {}
    fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {}
}
