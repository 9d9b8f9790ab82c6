package com.ixletor.vstb7.heartbeat.internal.live.threesixtydegree

import com.ixletor.vstb7.heartbeat.internal.live.model.Live360DegreeStreamData
import com.ixletor.vstb7.logging.Logger
import kotlin.properties.Delegates

internal class Live360DegreeStreamHandler {

    companion object {
        /**
         * Checks whether the live360DegreeStream data structure has the data necessary to
         * process the event.
         * @return true if the structure is valid and false otherwise
         */
        @JvmStatic
        fun assertValid360DegreeStreamData(streamData: Live360DegreeStreamData, logger: Logger): Boolean {
            // apply runs on the blank result before negation, so this is true when the value is
            // missing. Both checks always run, so both failures get logged.
            val validStart = !streamData.streamStartTime?.first.isNullOrBlank().apply {
                if (this) logger.trace { "Live360DegreeStreamHandler: assertion failed - invalid stream start time" }
            }
            val validEnd = !streamData.streamEndTime?.first.isNullOrBlank().apply {
                if (this) logger.trace { "Live360DegreeStreamHandler: assertion failed - invalid stream end time" }
            }
            return validStart && validEnd
        }
    }

    /**
     * isStreamStateChanged tracks whether the latest call to handle stream has
     * changed the available state
     */
    internal var isStreamStateChanged = false

    /**
     * streamStateObserver tracks the state of whether the stream is available or not
     */
    private var streamStateObserver: Boolean by Delegates.observable(false) { _, old, new ->
        isStreamStateChanged = old != new
    }

    /**
     * handleStream evaluates whether the current stream is available or not
     *
     * @param synchedTime current time, compared against the stream start and end times
     * @param streamData contains the stream availability data
     * @param streamFinalizer closure that is run if the state is changed.
     */
    fun handleStream(synchedTime: Long, streamData: Live360DegreeStreamData, logger: Logger, streamFinalizer:  (Boolean) -> Unit) {
        // Invalid data leaves the stored state and isStreamStateChanged as they were after the
        // previous call.
        if(assertValid360DegreeStreamData(streamData, logger)) {
            val streamStart = streamData.streamStartTime!!.second!!
            val streamEnd = streamData.streamEndTime!!.second!!
            // The window is half-open. With start 1000 and end 2000, time 1999 is available and
            // time 2000 is not.
            streamStateObserver = synchedTime >= streamStart && synchedTime < streamEnd
            // The observer starts at false, so a first call while the stream is unavailable does
            // not invoke the finalizer.
            if(isStreamStateChanged) {
                logger.trace { "360 Stream availability has changed to: $streamStateObserver" }
                streamFinalizer(streamStateObserver)
            }
        }
    }
}
