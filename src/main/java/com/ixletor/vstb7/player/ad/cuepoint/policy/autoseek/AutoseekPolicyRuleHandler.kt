/*
 * Runs autoseek policy rules when the player is sent to a content position. Before the requested
 * position, it queues ad break positions into a shared deque: 0 for a preroll, and midroll break
 * starts chosen by fastForwardPolicyRule. handlePolicyRule puts the final target at the back of
 * the queue and seeks at once to the entry queued earliest. The interface's
 * maybeProcessNextPlayerSeek then pops the rest one per call, in the order they were queued. The
 * deque is never cleared here, so entries left from an earlier call are served before the new
 * ones.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy.autoseek

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findFirstMidrollAdBreakStartPositionPriorTo
import com.ixletor.vstb7.player.ad.util.findLastMidrollAdBreakStartPositionPriorTo
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreakEndPriorToIfInAdBreak
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreakStartPositionsPriorTo
import com.ixletor.vstb7.player.ad.util.hasPrerollAdBreak
import com.ixletor.vstb7.player.model.SeekPreference
import kotlin.collections.ArrayDeque

internal class AutoseekPolicyRuleHandler(
    override val player: Player,
    override val timeline: List<AdBreakInfo>,
    override val seekPreference: SeekPreference?,
    private val fastForwardPolicyRule: Int = 100
) : PolicyRuleHandler {

    /**
     * addFirst pushes at the front and removeLast pops from the back, so entries come out in the
     * order they went in.
     */
    override val seekPositionProcessor: ArrayDeque<Long> = ArrayDeque()

    /**
     * Rule 100 queues every midroll start before the target, 101 only the first and 102 only the
     * last. Any other value queues nothing. Starts behind player.currentTimeInWindowMs are
     * skipped, so breaks the playhead has already passed are not replayed.
     */
    private fun handleMidRollPolicyRule(absoluteContentPositionMs: Long) {
        when (fastForwardPolicyRule) {
            100 -> {
                // Queue every midroll ad break start before the target position
                val midrollAdBreakStartPositions =
                        findMidrollAdBreakStartPositionsPriorTo(absoluteContentPositionMs, timeline)

                if (midrollAdBreakStartPositions.isNotEmpty()) {
                    midrollAdBreakStartPositions.forEach {
                        // Only ad breaks at or after the current player position are queued
                        val asTimeInWindow = it.toDouble()
                        // A start equal to the current position still passes this test and is
                        // queued.
                        if (asTimeInWindow >= player.currentTimeInWindowMs) {
                            seekPositionProcessor.addFirst(asTimeInWindow.toLong())
                        }
                    }
                }
            }
            101 -> {
                // Queue only the first midroll ad break start before the target position
                val firstMidrollAdBreakStartAsContentTimePosition =
                        findFirstMidrollAdBreakStartPositionPriorTo(
                            player.currentTimeInWindowMs,
                            absoluteContentPositionMs,
                            timeline,
                            watchedMidrollAdBreaks = emptyList()
                        )

                // A result of 0.0 or less means no break was found, so nothing is queued.
                if (firstMidrollAdBreakStartAsContentTimePosition > 0.0) {
                    if (firstMidrollAdBreakStartAsContentTimePosition >= player.currentTimeInWindowMs) {
                        seekPositionProcessor.addFirst(firstMidrollAdBreakStartAsContentTimePosition.toLong())
                    }
                }
            }
            // Unlike 101, the search here takes only the target, and the current position is
            // checked afterwards.
            102 -> {
                // Queue only the last midroll ad break start before the target position
                val lastMidrollAdBreakStartAsContentTimePositionMs =
                    findLastMidrollAdBreakStartPositionPriorTo(
                        absoluteContentPositionMs,
                        timeline,
                        watchedMidrollAdBreaks = emptyList()
                    )

                if (lastMidrollAdBreakStartAsContentTimePositionMs > 0.0) {
                    if (lastMidrollAdBreakStartAsContentTimePositionMs >= player.currentTimeInWindowMs) {
                        seekPositionProcessor.addFirst(lastMidrollAdBreakStartAsContentTimePositionMs.toLong())
                    }
                }
            }
            else -> {
                /* Do Nothing */
            }
        }
    }

    /**
     * Any unlisted rule returns before anything is queued or sought.
     */
    override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
        val seekPosition = when (policyRule) {
            // AUTOSEEK policies:
            400 -> {
                // A positive helper result replaces the target. A result of zero or less keeps the
                // requested position.
                findMidrollAdBreakEndPriorToIfInAdBreak(absoluteContentPositionMs, timeline).let {
                    if (it > 0) it else absoluteContentPositionMs
                }
            }
            // The preroll entry 0 is queued before the target, so the preroll plays first.
            401 -> {
                if (hasPrerollAdBreak(timeline)) {
                    seekPositionProcessor.addFirst(0)
                }

                findMidrollAdBreakEndPriorToIfInAdBreak(absoluteContentPositionMs, timeline).let {
                    if (it > 0) it else absoluteContentPositionMs
                }
            }
            // The target is unchanged, and the midroll starts are queued ahead of it.
            402 -> {
                handleMidRollPolicyRule(absoluteContentPositionMs)

                absoluteContentPositionMs
            }
            // Example with a preroll, midrolls at 10000 and 20000, and a target of 30000. The
            // queue fills as 0, 10000, 20000, 30000, and only the seek to 0 happens now.
            403 -> {
                if (hasPrerollAdBreak(timeline)) {
                    seekPositionProcessor.addFirst(0)
                }

                handleMidRollPolicyRule(absoluteContentPositionMs)

                absoluteContentPositionMs
            }
            else -> { return /* No-OP*/ }
        }

        // Queue the final seek position, then seek to the oldest queued position
        seekPositionProcessor.addFirst(seekPosition)

        // The deque cannot be empty at this point because seekPosition was just added, so
        // removeLast does not throw.
        val nextPlayerSeek = seekPositionProcessor.removeLast()
        player.seek(nextPlayerSeek, seekPreference)
    }
}
