package com.ixletor.vstb7.player.ad.cuepoint.policy.repeat

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.defaultLogger
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findClosestMidrollAdBreakForPlayhead
import com.ixletor.vstb7.player.ad.util.getAdBreaksContentToStreamStartPositionMapping
import com.ixletor.vstb7.player.model.SeekPreference

/**
 * Implementation of PolicyRuleHandler to handle the repeat policy rule.
 *
 * The implementation queues a seek past an already watched midroll ad break and reports unwatched cue points.
 */
internal class RepeatPolicyRuleHandler(override val player: Player, override val timeline: List<AdBreakInfo>,
                                       override val seekPreference: SeekPreference? = null) : PolicyRuleHandler {

  /**
   * This starts empty, so rule 501 queues nothing until a break has been recorded as watched.
   */
  private var watchedMidrollAdBreaks = mutableListOf<AdBreakInfo>()
  /**
   * This stays null until the first rule arrives, and while it is null getUnwatchedCuePoints
   * returns null.
   */
  private var policyRule: Int? = null
  override val seekPositionProcessor = ArrayDeque<Long>()

  /**
   * Finds the cue points that have not been watched yet while the repeat rule is active.
   * @param allCuePoints all known cue points
   * @param watchedAdsCuePoints watched ads cue points
   * @return the unwatched cue points, or null if the repeat rule is not active
   */
  override fun getUnwatchedCuePoints(allCuePoints: List<Long>,
                                     watchedAdsCuePoints: List<Long>): List<Long>? {
    defaultLogger.trace { """policyRule: $policyRule""" }
    return when (policyRule) {
      501 -> {
        return allCuePoints.let{
          defaultLogger.trace { """All cue points: ${it.toList()}""" }
          defaultLogger.trace { """watchedAds cue points: $watchedAdsCuePoints""" }
          // The set difference drops duplicate cue points and keeps first-seen order.
          it.toSet().minus(watchedAdsCuePoints.toSet()).toList().also { missedCuePoints -> defaultLogger.trace { """Unwatched cue points: ${missedCuePoints}""" } }}
      }
      else -> return null
    }
  }

  override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
    // This is stored before dispatch, so any rule, even an unhandled one, replaces the rule that
    // getUnwatchedCuePoints checks.
    this.policyRule = policyRule

    when (policyRule) {
      501 -> {

        if (watchedMidrollAdBreaks.size > 0) {
          // Passes a 3000 ms window for finding the closest midroll break.
          findClosestMidrollAdBreakForPlayhead(absoluteContentPositionMs, timeline, 3 * 1000L)?.run {

          // Find whether the closest midroll ad break has already been watched.
          watchedMidrollAdBreaks.firstOrNull { it.adBreakStartTimeOffsetMs == this.adBreakStartTimeOffsetMs }?.also {

            // If the break has no mapped start position, nothing is queued.
            getAdBreaksContentToStreamStartPositionMapping(timeline)[this.adBreakStartTimeOffsetMs]?.let { contentPosition ->

              // Seek one second past the end of the watched ad break
              val seekPosition = contentPosition + this.durationMs + 1000L
              // For example, a start at 120000 with a duration of 30000 queues 151000.
              seekPositionProcessor.addFirst(seekPosition.toLong())
            }
          }
        }
        }
      }
    }
  }

  // Records a midroll ad break as watched
  internal fun updateWatchedMidrollAdBreaks(watchedAdBreak: AdBreakInfo) {
    // Duplicates are not checked, so a break can be recorded more than once.
    watchedMidrollAdBreaks.add(watchedAdBreak)
  }
}
