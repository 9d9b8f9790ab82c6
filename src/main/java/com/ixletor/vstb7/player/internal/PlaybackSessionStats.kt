package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.player.ad.cuepoint.defaultLogger
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.StreamInformation

/**
 * Class to track current playback session stat
 */
internal class PlaybackSessionStats {

    /**
     * Holds the last reported play time; it becomes null when getUpdatedStreamInfo receives null.
     */
    private var totalPlayTimeMs: Long? = 0
    private var totalWatchedDurationOnProgramTransitionMs:Long=0

    /**
     * This method updates the streamInformation with values of total play time and duration watched
     *
     * @param streamInformation stream information
     *
     * @return updated stream information
     */
    fun getUpdatedStreamInfo(streamInformation: StreamInformation?): StreamInformation? {
        // Overwritten on every call, so it always mirrors the latest report, including null.
        totalPlayTimeMs= streamInformation?.totalPlayTimeMs

        // Time watched since the last live program start, e.g. 90000 - 60000 = 30000 ms. Null play
        // time gives 0.
        val watchedDuration = totalPlayTimeMs?.let { it-totalWatchedDurationOnProgramTransitionMs } ?: 0

        return streamInformation?.copy(
            programWatchedDurationMs = watchedDuration)
    }

    /**
     * This method updates StreamInformation logs and metrics when stream program transition event is encountered
     * @param streamTimelineEvent event name such as program transition
     * @param streamTimelineMetadata meta information of the program
     */
    fun onStreamTimelineTransition(
        streamTimelineEvent: StreamTimelineEvent,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        //Only a live program start with metadata moves the watched duration baseline
        if (streamTimelineMetadata != null && streamTimelineEvent == StreamTimelineEvent.LIVE_PROGRAM_START) {
            // Falls back to 0 if no play time has been reported yet.
            totalWatchedDurationOnProgramTransitionMs = totalPlayTimeMs ?: 0
            defaultLogger.info{"StreamInformation: LIVE_PROGRAM_START "}
        }
    }

}
