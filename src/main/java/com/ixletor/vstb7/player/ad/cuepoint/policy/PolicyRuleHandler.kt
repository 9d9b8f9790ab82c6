package com.ixletor.vstb7.player.ad.cuepoint.policy

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.model.SeekPreference
import kotlin.collections.ArrayDeque

/**
 * The default methods return an empty list or false, so implementations override only what they
 * need.
 */
internal interface PolicyRuleHandler {

    val player: Player

    val timeline: List<AdBreakInfo>

    val seekPreference: SeekPreference?

    val seekPositionProcessor: ArrayDeque<Long>?

    /**
     * @param allCuePoints list of all cue points time offset to process for any auto seek
     * @param watchedAdsCuePoints cue points already watched
     *
     * @return List of ad cue points that have not been watched
     */
    fun getUnwatchedCuePoints(allCuePoints: List<Long>, watchedAdsCuePoints: List<Long>): List<Long>? = emptyList()

    /**
     * Maybe seek the player to a certain position.
     * @return true if players has been seek, false otherwise
     */
    fun maybeProcessNextPlayerSeek(absolutePlayheadPositionMs: Long): Boolean = false

    fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long)

    /**
     * This seeks only when seekPositionProcessor exists and removeLastOrNull() returns a value. Otherwise nothing
     * happens.
     */
    fun maybeProcessNextPlayerSeek() {
        seekPositionProcessor?.removeLastOrNull()?.let {
            player.seek(it, seekPreference)
        }
    }
}
