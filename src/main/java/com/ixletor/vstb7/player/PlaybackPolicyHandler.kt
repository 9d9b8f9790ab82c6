package com.ixletor.vstb7.player

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.ContentTimeline
import com.ixletor.vstb7.player.model.SeekPreference

/**
 * Provides under the hood interaction between a Player and internal processing of APS.
 * It manages the playback flow, state and allows for interactions with running playback (e.g. control APS behavior).
 * Conceptually, it provides the ability for the Player to reside in its own realm and have APS as a totally independent entity,
 * meaning the we reduce changes to the Player and keep it at the "raw" layer without needing to worry about APS interference.
 */
interface PlaybackPolicyHandler {

    /**
     * The [Player] instance that the [PlaybackPolicyHandler] will be managing
     */
    var player: Player

    /**
     * Instance of the [Listener]
     */
    var listener: Listener?

    /**
     * Set the [AdPlaybackPolicy] instance that the [PlaybackPolicyHandler] will use to
     *  manage its business logic.
     */
    var adPlaybackPolicy: AdPlaybackPolicy

    /**
     * Which [AdTrackingEvent] instance to use to check the state of the advertisement
     */
    var adTrackingEvent: AdTrackingEvent

    /**
     * Configure the PlaybackPolicyHandler with the AdBreaks that might be encountered
     * for the current stream
     */
    fun setAdHandlingContext(adBreaks: List<AdBreakInfo>) = Unit

    /**
     * Resolve the requested seek to an actual timeline position within the current orchestrated stream.
     *
     * @param positionMs
     * @param seekPreference
     */
    fun resolveSeekIntent(positionMs: Long, seekPreference: SeekPreference? = null)

    /**
     * Report a playback review when the actual playback seeking happened outside the context of [resolveSeekIntent]
     * and hence can't be reported as part of that call.
     */
    fun playbackInterrupted()

    /**
     * Resolve total content (aka manifest listed) duration that is the equivalent of simple [Player.getDuration]
     * only it should exclude Ad Breaks.
     */
    val contentDuration: Long

    /**
     * Resolve position in current player timeline that corresponds to the actual content position.
     * E.G. given that the playhead is on an AdBreak, we'll return the position of the Ad Break in the live timeline.
     * Returns playhead position if nothing is available, if queried while AD is playing.
     * @param playheadMs in the playhead timeline
     * @return position in the actual content timeline
     */
    fun getContentPositionForPlayhead(playheadMs: Long): Long

    /**
     * Conversion of the content timeline position to playhead position.
     * The opposite of [getContentPositionForPlayhead] operation.
     * Worst case maps 1 to 1.
     * If queried while AD is playing, maps to the Ad Break position.
     * @param positionMs in the actual content timeline
     * @return position in the playhead timeline
     */
    fun getPlayheadForContentPosition(positionMs: Long): Long

    /**
     * A listener callback for Player specific relevant events.
     */
    interface Listener {

        /**
         * Event indicating that ad is now skippable, called upon ad skipping allowed by the backend.
         * @param delay after which it is valid to allow user skip ad action.
         */
        fun onAdSkipAllowed(delay: Int)

        /**
         * Event indicating update of the content time line offset e.g. initial, or during.
         *
         * @param timeOffset that has actualContentStart and absoluteTimeline offset of the content.
         */
        fun onContentTimelineAdjustmentRequired(timeOffset: ContentTimeline)
    }
}
