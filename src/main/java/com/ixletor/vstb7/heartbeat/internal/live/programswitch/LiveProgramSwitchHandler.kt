/*
 * Decides from a synced time whether a live channel's program has ended, and reports it through a
 * finalizer the caller supplies. handleProgramSwitch first runs assertValidStreamData, which
 * rejects event content and missing or blank start or end labels. It then compares the synced time
 * with the end time's second value. The class keeps no state apart from the logger, so every
 * qualifying call fires the finalizer again.
 */
package com.ixletor.vstb7.heartbeat.internal.live.programswitch

import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.internal.model.LiveEventFinalizerID
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.logging.Logger

internal class LiveProgramSwitchHandler(private val logger: Logger) {

    fun handleProgramSwitch(
        syncedTime: Long,
        streamData: LiveStreamData,
        heartbeatConfiguration: HeartbeatConfiguration,
        programSwitchFinalizer: (LiveEventFinalizerID, shouldStopPlayback: Boolean) -> Unit
    ) {
        assertValidStreamData(streamData).takeIf { it }?.apply {
            // The check includes the end itself: with an end second of 1000, a synced time of 1000
            // fires the finalizer and 999 does not.
            if (syncedTime >= streamData.streamEndTime!!.second!!) {
                logger.trace { "End time of live stream reached. Sending LIVE_PROGRAM_END with action START_PLAYBACK and aborting player." }
                programSwitchFinalizer(
                    LiveEventFinalizerID.PROGRAM_END_ACTION_START_PLAYBACK,
                    heartbeatConfiguration.stopPlayerOnStreamTimelineEvent
                )
            }
        }
    }

    /**
     * Checks whether the given LiveStreamData is valid for program switch processing.
     *
     * @return true if the data is a live channel with valid start and end times and false otherwise.
     */
    private fun assertValidStreamData(streamData: LiveStreamData): Boolean {
        // A non-null eventType marks event content rather than a live channel, so any value, blank
        // included, fails here.
        if (streamData.eventType != null) {
            logger.trace { "LiveProgramSwitchHandler: assertion failed - the content is not a live channel" }
            return false
        } else if (streamData.streamStartTime?.first.isNullOrBlank()) {
            logger.trace { "LiveProgramSwitchHandler: assertion failed - invalid stream start time" }
            return false
        } else if (streamData.streamEndTime?.first.isNullOrBlank()) {
            logger.trace { "LiveProgramSwitchHandler: assertion failed - invalid stream end time" }
            return false
        }
        return true
    }
}
