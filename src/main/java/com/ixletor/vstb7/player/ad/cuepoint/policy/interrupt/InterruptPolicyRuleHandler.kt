package com.ixletor.vstb7.player.ad.cuepoint.policy.interrupt

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.getAdBreaksContentToStreamStartPositionMapping
import com.ixletor.vstb7.player.model.SeekPreference

/**
 * Implementation of PolicyRuleHandler to handle the interrupt policy rules.
 */
internal class InterruptPolicyRuleHandler(
    override val player: Player,
    override val timeline: List<AdBreakInfo>,
    override val seekPreference: SeekPreference?) : PolicyRuleHandler {

  /**
   * This handler keeps no seek queue.
   */
  override val seekPositionProcessor: ArrayDeque<Long>? = null
  var activeAdBreak: AdBreakInfo? = null
  var interruptPlayheadPositionMs: Long = 0

  override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
    // Nothing happens while no ad break is active.
    activeAdBreak?.let { ad ->
      val adStartContentPositionMs: Double = when(ad.contentTimePosition){
        AdContentTimePosition.PREROLL, AdContentTimePosition.POSTROLL -> ad.adBreakStartTimeOffsetMs
        // Midroll offsets are mapped to a stream position. This throws if the offset has no entry
        // in the mapping.
        AdContentTimePosition.MIDROLL -> getAdBreaksContentToStreamStartPositionMapping(timeline)[ad.adBreakStartTimeOffsetMs]!!
        else -> 0.0
      }
      // An unknown rule returns without seeking. For example, a start of 60000 and a duration of
      // 30000 make rule 300 seek to 90000.
      player.seek(
          when (policyRule) {
            // Seek past the end of the active ad break
            300 -> (adStartContentPositionMs + ad.durationMs).toLong()
            // Seek to the start of the active ad break
            301 -> adStartContentPositionMs.toLong()
            // Seek back to where the interrupt occurred
            302 -> interruptPlayheadPositionMs
            else -> return
          }, seekPreference)
    }
  }
}
