package com.ixletor.vstb7.player.ad.cuepoint.policy.ffwseek

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findFirstMidrollAdBreakStartPositionPriorTo
import com.ixletor.vstb7.player.ad.util.findLastMidrollAdBreakStartPositionPriorTo
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreakStartPositionsPriorTo
import com.ixletor.vstb7.player.ad.util.isInAdBreak
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekPreference

/**
 * Implementation of PolicyRuleHandler to handle the fast-forward seek policy rules.
 *
 * The implementation queues the start positions of unwatched midroll ad breaks passed over by a seek,
 * then seeks to the queued position and resumes playback.
 */
internal class FastForwardPolicyRuleHandler(
  override val player: Player,
  override val timeline: List<AdBreakInfo>,
  override val seekPreference: SeekPreference? = null,
  private val watchedMidrollAdBreaks: List<AdBreakInfo>,
) : PolicyRuleHandler {

  /**
   * Entries are added at the front and taken from the back, so the earliest queued position is
   * used first.
   */
  override val seekPositionProcessor = ArrayDeque<Long>()

  override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
    when (policyRule) {
      // Queue every unwatched midroll ad break start from the current playhead on
      100 -> {
        val adBreakStartPositions = findMidrollAdBreakStartPositionsPriorTo(
          absolutePlayheadPositionMs = absoluteContentPositionMs,
          timeline = timeline,
          watchedMidrollAdBreaks = watchedMidrollAdBreaks
        )

        if (adBreakStartPositions.isNotEmpty()) {
          adBreakStartPositions.forEach {
            // Only ad break starts at or after the current playhead are queued. Each one goes to
            // the front, so the first one returned is taken first.
            if (it >= player.currentTimeInWindowMs) seekPositionProcessor.addFirst(it.toLong())
          }
        }
      }

      // Queue the last unwatched midroll ad break start before the seek position
      102 -> {
        val adBreakStartPosition = findLastMidrollAdBreakStartPositionPriorTo(
          absoluteContentPositionMs,
          timeline,
          watchedMidrollAdBreaks
        )
        // A zero or negative result is not queued, and neither is a start behind the playhead.
        if (adBreakStartPosition > 0.0 && adBreakStartPosition >= player.currentTimeInWindowMs)
          seekPositionProcessor.addFirst(adBreakStartPosition.toLong())
      }

      // Queue the first unwatched midroll ad break start between the playhead and the seek position
      101 -> {
        val adBreakStartPosition = findFirstMidrollAdBreakStartPositionPriorTo(
          player.currentTimeInWindowMs,
          absoluteContentPositionMs,
          timeline,
          watchedMidrollAdBreaks
        )
        if (adBreakStartPosition > 0.0 && adBreakStartPosition >= player.currentTimeInWindowMs)
          seekPositionProcessor.addFirst(adBreakStartPosition.toLong())
      }
    }
  }

  /**
   * Position the content to the right seek position either we have to process the initial seek or the last processed position
   *
   * @param requestedSeekPositionMs user requested seek position
   */
  internal fun handleInitialSeek(requestedSeekPositionMs: Long) {
    //Queue the requested seek only if it is not in an ad break
    if (!isInAdBreak(requestedSeekPositionMs, timeline)) {
      seekPositionProcessor.addFirst(requestedSeekPositionMs)
    }

    if (!seekPositionProcessor.isEmpty()) {
      // This takes the oldest entry. The requested seek just added at the front is used only when
      // nothing else is queued. Otherwise it stays queued for a later call.
      val seekPosition: Long = seekPositionProcessor.removeLast()
      player.seek(seekPosition, seekPreference)
    }

    // Playback resumes from pause even when no seek was made.
    if (player.playbackState == PlaybackState.PAUSED) player.play()
  }
}
