package com.ixletor.vstb7.player.ad.cuepoint.policy.rwseek

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findClosestMidrollAdBreakForPlayhead
import com.ixletor.vstb7.player.ad.util.getAdBreaksContentToStreamStartPositionMapping
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekPreference

// TODO - Use class delegation instead. There is much duplication.
internal class RewindPolicyRuleHandler(
    override val player: Player,
    override val timeline: List<AdBreakInfo>,
    override val seekPreference: SeekPreference?,
    private val leapedOverMidrollAdBreaks: List<AdBreakInfo>,
    private val watchedMidrollAdBreaks: List<AdBreakInfo>,
) : PolicyRuleHandler {

    /**
     * Positions are taken from the end, so the requested position that each rule adds first is
     * used only after every ad position queued after it.
     */
    override val seekPositionProcessor: ArrayDeque<Long> = ArrayDeque<Long>()

    /**
     * The ad break last matched in maybeProcessNextPlayerSeek. A second match on the same break
     * start returns false instead of seeking again.
     */
    private var lastClosestAdBreakProcessed: AdBreakInfo? = null

    // Each rule saves the requested seek-position and then queues positions of leaped-over ad breaks that were not watched:
    //
    // * Rule 200: all unwatched leaped-over ad breaks.
    // * Rule 201: the last unwatched leaped-over ad break.
    // * Rule 202: the first unwatched leaped-over ad break.
    //
    override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
        when (policyRule) {
            200 -> {
                // Save the seek-position.
                seekPositionProcessor.add(absoluteContentPositionMs.toLong())

                // Find all leaped-over ads that the user hasn't encountered.
                val unencounteredLeapedOverAds = leapedOverMidrollAdBreaks.filter { leapedOverAdBreak ->
                    !watchedMidrollAdBreaks.any { it.adBreakStartTimeOffsetMs == leapedOverAdBreak.adBreakStartTimeOffsetMs }
                }
                if (unencounteredLeapedOverAds.isNotEmpty()) {

                    // Queue up the closest ad break for handling, so when you rewind from the previous leaped-over ad, we should play the one before that instead of
                    // stopping at that ad unconditionally.
                    for (unmetLeapedOverAdBreak in unencounteredLeapedOverAds) {
                        // The mapping is rebuilt for each break. A break missing from it queues
                        // nothing, and the loop moves on.
                        val adCuePointPosition = getAdBreaksContentToStreamStartPositionMapping(timeline)[unmetLeapedOverAdBreak.adBreakStartTimeOffsetMs] ?: continue
                        seekPositionProcessor.add(adCuePointPosition.toLong())
                    }
                }
            }
            201 -> {
                // Save the seek-position.

                seekPositionProcessor.add(absoluteContentPositionMs.toLong())

                // Despite the name, this holds every unwatched leaped-over break. Only the last
                // one is queued.
                val lastUnencounteredLeapedOverAd = leapedOverMidrollAdBreaks.filter { leapedOverAdBreak ->
                    !watchedMidrollAdBreaks.any { it.adBreakStartTimeOffsetMs == leapedOverAdBreak.adBreakStartTimeOffsetMs }
                }
                if (lastUnencounteredLeapedOverAd.isNotEmpty()) {
                    // If the last break has no mapped position, only the requested seek-position
                    // stays queued.
                    val lastAdCuePointPosition = getAdBreaksContentToStreamStartPositionMapping(timeline)[lastUnencounteredLeapedOverAd.last().adBreakStartTimeOffsetMs] ?: return
                    seekPositionProcessor.add(lastAdCuePointPosition.toLong())
                }
            }
            202 -> {
                // Save the seek-position.

                seekPositionProcessor.add(absoluteContentPositionMs.toLong())

                val unencounteredLeapedOverAds = leapedOverMidrollAdBreaks.filter { leapedOverAdBreak ->
                    !watchedMidrollAdBreaks.any { it.adBreakStartTimeOffsetMs == leapedOverAdBreak.adBreakStartTimeOffsetMs }
                }
                if (unencounteredLeapedOverAds.isNotEmpty()) {
                    // As in rule 201, an unmapped first break leaves only the requested
                    // seek-position queued.
                    val firstAdCuePointPosition = getAdBreaksContentToStreamStartPositionMapping(timeline)[unencounteredLeapedOverAds.first().adBreakStartTimeOffsetMs] ?: return
                    seekPositionProcessor.add(firstAdCuePointPosition.toLong())
                }
            }
        }
    }

    override fun maybeProcessNextPlayerSeek(absolutePlayheadPositionMs: Long): Boolean {
        // Find the midroll ad break closest to the playhead (within 3000 ms).
        val closestAdBreakToRewindTo = findClosestMidrollAdBreakForPlayhead(absolutePlayheadPositionMs, timeline, 3000L) ?: return false;

        // If the last seek computed the seek position to be pretty much the same, then there was no point in retrying.
        if (lastClosestAdBreakProcessed?.adBreakStartTimeOffsetMs == closestAdBreakToRewindTo.adBreakStartTimeOffsetMs) {
            return false
        }

        val adBreaksGroupBy = getAdBreaksContentToStreamStartPositionMapping(timeline)
        // This is the stream start of the break plus its duration, where content resumes. For
        // example, a start of 60000 and a 30000 ms break give 90000.
        val startPositionForAd = adBreaksGroupBy[closestAdBreakToRewindTo.adBreakStartTimeOffsetMs]!! + closestAdBreakToRewindTo.durationMs

        val lastSeekPositionQueued = seekPositionProcessor.lastOrNull() ?: return false

        // Only a queued position equal to that resume point is consumed. Any other value stays
        // queued and no seek happens.
        if (startPositionForAd.toLong() == lastSeekPositionQueued) {
            seekPositionProcessor.removeLast()
            lastClosestAdBreakProcessed = closestAdBreakToRewindTo

            // If the content and ad is pretty close, skip the ad.
            // TODO - This 1000 ms tolerance should be configurable (maybe)
            val tolerance = 1000L
            // Lands 1000 ms past the resume point, for example 91000 for 90000.
            player.seek(lastSeekPositionQueued + tolerance, seekPreference)

            return true
        }

        return false
    }

    // Seeks to the last queued position, or to the requested one when nothing is queued.
    internal fun handleInitialSeek(requestedSeekPositionMs: Long) {
        // Takes the newest entry. After rule 200 has queued breaks, this is the last unwatched
        // break, not the requested position.
        val seekPosition = when (seekPositionProcessor.isNotEmpty()) {
            true -> seekPositionProcessor.removeLast()
            else -> requestedSeekPositionMs
        }
        player.seek(seekPosition, seekPreference)

        // Resumes playback after the seek if the player was paused.
        if (player.playbackState == PlaybackState.PAUSED) {
            player.play()
        }
    }
}
