/*
 * Decides, on each call, whether a regular live event's end time has passed. It validates the
 * stream data and logs the remaining seconds while the end still lies ahead. Once the end is
 * reached, it calls the supplied finalizer with an ID chosen from the heartbeat configuration. No
 * state is kept between calls, so each call judges only the time it is given.
 */
package com.ixletor.vstb7.heartbeat.internal.live.event.regular

import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.internal.model.LiveEventFinalizerID
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate

import java.util.concurrent.TimeUnit

/**
 * Handler for regular live events.
 */
internal class RegularEventHandler {

    companion object {

        /**
         * Returns without calling eventFinalizer when the end time's string form is null or blank,
         * or when the end time is still ahead. Otherwise it calls eventFinalizer once per call, so
         * repeated calls after the end repeat the callback.
         */
        @JvmStatic
        fun handleEvent(
            currentTime: Long,
            streamData: LiveStreamData,
            heartbeatConfiguration: HeartbeatConfiguration,
            logger: Logger,
            eventFinalizer: (LiveEventFinalizerID) -> Unit
        ) {
            if (!assertValidStreamData(streamData, logger)) return

            // The epoch half of the pair is read as milliseconds, matching the
            // TimeUnit.MILLISECONDS conversion below.
            val streamEndTime = streamData.streamEndTime!!.second!!

            // Equal times count as ended: currentTime 10000 with end 10000 skips this branch and
            // reaches the finalizer.
            if (currentTime < streamEndTime) {
                val endTimeIso = epochTimeToIso8601UTCDate(streamEndTime)
                // toSeconds truncates, so 1999 ms left is logged as 1.
                val secondsLeft = TimeUnit.MILLISECONDS.toSeconds(streamEndTime - currentTime)
                logger.info { "Regular event will end in $secondsLeft at $endTimeIso" }
                return
            }

            // With stopPlayerOnStreamTimelineEvent set, the callback is invoked with
            // LiveEventFinalizerID.EVENT_END_ACTION_NONE.
            val finalizerId =
                if (!heartbeatConfiguration.stopPlayerOnStreamTimelineEvent) {
                    logger.trace {
                        "End time of regular live event reached. Sending LIVE_EVENT_END with action STOP_PLAYBACK."
                    }
                    LiveEventFinalizerID.EVENT_END_ACTION_STOP_PLAYBACK
                } else {
                    logger.trace {
                        "End time of regular live event reached. Sending LIVE_EVENT_END and stopping playback."
                    }
                    LiveEventFinalizerID.EVENT_END_ACTION_NONE
                }

            eventFinalizer(finalizerId)
        }

        /**
         * Checks only the string half of the end-time pair.
         */
        private fun assertValidStreamData(streamData: LiveStreamData, logger: Logger): Boolean {
            val isValid = streamData.streamEndTime?.first?.isNotBlank() == true

            if (!isValid) {
                logger.trace {
                    "RegularEventHandler: assertion failed - invalid stream end time"
                }
            }

            return isValid
        }
    }
}
