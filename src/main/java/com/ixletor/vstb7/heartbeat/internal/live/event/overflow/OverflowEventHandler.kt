/*
 * Advances a live overflow stream through its phases on each tick, comparing the current time with
 * the stream's start and end times. handleEvent dispatches on overflowMode. PRE_EVENT moves to
 * EVENT at the start time, and EVENT moves to POST_EVENT at the end time. POST_EVENT clears the
 * mode once the end time plus the configured post slate duration has passed. Each transition
 * reports a LiveEventFinalizerID, while earlier ticks only log a countdown. Because the mode lives
 * on the shared LiveStreamData, each call makes at most one transition.
 */
package com.ixletor.vstb7.heartbeat.internal.live.event.overflow

import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.internal.model.LiveEventFinalizerID
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.OverflowMode
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate
import java.util.concurrent.TimeUnit

internal class OverflowEventHandler {
    companion object {

        @JvmStatic
        fun handleEvent(currentTimeMs: Long,
                        streamData: LiveStreamData,
                        heartbeatConfiguration: HeartbeatConfiguration,
                        logger: Logger,
                        eventFinalizer: (LiveEventFinalizerID) -> Unit) {
            // A null mode falls to the empty branch, so once the post slate has ended, further
            // ticks do nothing for this stream.
            when (streamData.overflowMode) {
                OverflowMode.PRE_EVENT -> handleLiveOverflowEventStart(currentTimeMs, streamData, logger, eventFinalizer)
                OverflowMode.EVENT -> handleLiveOverflowEventEnd(currentTimeMs, streamData, logger, eventFinalizer)
                OverflowMode.POST_EVENT -> handlePostSlateEnd(currentTimeMs,
                        streamData,
                        heartbeatConfiguration,
                        logger,
                        eventFinalizer)
                else -> {}
            }
        }

        private fun handleLiveOverflowEventEnd(currentTimeMs: Long,
                                               data: LiveStreamData,
                                               logger: Logger,
                                               eventFinalizer: (LiveEventFinalizerID) -> Unit) {
            // Both stream times must pass validation even though only the end time is read here;
            // otherwise the tick is skipped with only trace logs.
            if (assertValidStreamData(data, logger)) {
                // The second component is compared with currentTimeMs in milliseconds and must be
                // non-null, because validation checks only the first component and !! throws on
                // null.
                val streamEndTime = data.streamEndTime!!.second!!

                if (currentTimeMs >= streamEndTime) {
                    logger.trace { "End time of live overflow event reached. Sending LIVE_EVENT_END with action STOP_PLAYBACK." }

                    // The mode is switched before the finalizer runs, so the finalizer already
                    // sees POST_EVENT, and the next tick starts the post slate countdown.
                    data.overflowMode = OverflowMode.POST_EVENT
                    eventFinalizer(LiveEventFinalizerID.EVENT_END_ACTION_STOP_PLAYBACK)
                } else {
                    val endTimeUtcString = epochTimeToIso8601UTCDate(streamEndTime)
                    // toSeconds truncates, so 59,999 ms remaining is logged as 59.
                    val countdownSeconds = TimeUnit.MILLISECONDS.toSeconds(streamEndTime - currentTimeMs)
                    logger.info { "Overflow event will end in $countdownSeconds at $endTimeUtcString" }
                }
            }
        }

        private fun handleLiveOverflowEventStart(currentTimeMs: Long,
                                                 data: LiveStreamData,
                                                 logger: Logger,
                                                 eventFinalizer: (LiveEventFinalizerID) -> Unit) {
            if (assertValidStreamData(data, logger)) {
                val streamStartTime = data.streamStartTime!!.second!!

                // If a tick arrives after both start and end have passed, this call only moves to
                // EVENT, and the end is handled on a following tick.
                if (currentTimeMs >= streamStartTime) {
                    logger.trace { "Start time of live overflow event reached. Sending LIVE_EVENT_START with action START_PLAYBACK." }

                    data.overflowMode = OverflowMode.EVENT
                    eventFinalizer(LiveEventFinalizerID.EVENT_START_ACTION_START_PLAYBACK)
                } else {
                    val startTimeUtcString = epochTimeToIso8601UTCDate(streamStartTime)
                    val countdownSeconds = TimeUnit.MILLISECONDS.toSeconds(streamStartTime - currentTimeMs)
                    logger.info { "Overflow event will start in $countdownSeconds at $startTimeUtcString" }
                }
            }
        }

        private fun handlePostSlateEnd(currentTimeMs: Long,
                                       data: LiveStreamData,
                                       configuration: HeartbeatConfiguration,
                                       logger: Logger,
                                       eventFinalizer: (LiveEventFinalizerID) -> Unit) {
            if (assertValidStreamData(data, logger)) {
                val streamEndTime = data.streamEndTime!!.second!!
                // Calculate when the post slate ends
                val postSlateEndTime = streamEndTime + configuration.showPostEventSlateTimeMs

                // Example: an end of 1,000,000 ms and a slate of 30,000 ms give 1,030,000; a tick
                // at 1,012,500 logs a 17-second countdown, and any tick at or after 1,030,000 ends
                // the slate.
                if (currentTimeMs >= postSlateEndTime) {
                    val endEventAction =
                            if (configuration.stopPlayerOnStreamTimelineEvent) {

                                logger.trace { "End time of post slate reached. Sending OVERFLOW_EVENT_END and stopping playback." }
                                LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_NONE
                            } else {

                                logger.trace { "End time of post slate reached. Sending OVERFLOW_EVENT_END with action STOP_PLAYBACK.." }
                                LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_STOP_PLAYBACK
                            }

                    eventFinalizer(endEventAction)
                    // Unlike the other two transitions, the mode is cleared only after the
                    // finalizer returns, so the finalizer still sees POST_EVENT.
                    data.overflowMode = null
                } else {
                    val endTimeUtcString = epochTimeToIso8601UTCDate(postSlateEndTime)
                    val countdownSeconds =
                            TimeUnit.MILLISECONDS.toSeconds(postSlateEndTime - currentTimeMs)
                    logger.info { "Post slate will end in $countdownSeconds at $endTimeUtcString" }
                }
            }
        }

        /**
         * Returns true only when both pairs exist and have non-blank first components. Both sides
         * are checked before returning, so each failing side logs its own trace.
         */
        private fun assertValidStreamData(streamData: LiveStreamData, logger: Logger): Boolean {
            val isStartTimeValid = streamData.streamStartTime?.first?.isNotBlank() == true
            if (!isStartTimeValid) logger.trace { "OverflowEventHandler: assertion failed - invalid stream start time" }

            val isEndTimeValid = streamData.streamEndTime?.first?.isNotBlank() == true
            if (!isEndTimeValid) logger.trace { "OverflowEventHandler: assertion failed - invalid stream end time" }

            return isStartTimeValid && isEndTimeValid
        }
    }

}
