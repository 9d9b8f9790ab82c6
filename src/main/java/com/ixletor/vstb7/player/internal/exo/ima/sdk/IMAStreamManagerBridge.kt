package com.ixletor.vstb7.player.internal.exo.ima.sdk

import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint

/**
 * This bridge is used to translate interface from IMA SDK's
 * [com.google.ads.interactivemedia.v3.api.StreamManager].
 */
interface IMAStreamManagerBridge {

    val cuePoints: List<AdCuePoint>

    fun replaceAdTagParameters(adTagParameters: MutableMap<String, String>)

    fun getStreamTimeForContentTimeMs(contentTimeMs: Long): Long
    fun getContentTimeForStreamTimeMs(streamTimeMs: Long): Long
    /**
     * Returns null when no cue point comes before the given stream time.
     */
    fun getPreviousCuePointForStreamTimeMs(streamTimeMs: Long): AdCuePoint?
}
