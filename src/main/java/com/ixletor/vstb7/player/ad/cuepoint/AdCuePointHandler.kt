package com.ixletor.vstb7.player.ad.cuepoint

import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.model.PlayerContext

/**
 * Interface to enable handling of various behaviours specific to ad cue points.
 *
 * Internal implementation, do not use!
 */
internal interface AdCuePointHandler {
    /**
     * Sets the specified [cuePoints] to the handler, and invokes the [callback] with
     * the computed [Map] of [AdBreakInfo].
     */
    public fun setAdCuePoints(cuePoints: List<AdCuePoint>, callback: (Map<Double, AdBreakInfo>) -> Unit)

    /**
     * Get the [PlaybackPolicyHandler] handling the playback policy rules on the ad timeline.
     *
     * @see [adCuePointCategoryPlayerContext]
     */
    public val adPlaybackPolicyHandler: PlaybackPolicyHandler?

    /**
     * Get the [PlayerContext] of the ad cue point category.
     *
     * @see [adPlaybackPolicyHandler]
     */
    public val adCuePointCategoryPlayerContext: PlayerContext

    /**
     * Sets the listener to which ad events are forwarded.
     */
    public fun setAdEventListenerProxy(adEventListener: AdEventListener)
}
