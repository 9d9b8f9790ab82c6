/*
 * Handles the result of a stream record delete by updating the manager's flags, then runs any
 * record insert that was queued while the delete was running.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.StreamConcurrencyService
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackInactiveCollector(
    private val impl: HeartbeatManagerImpl,
    private val service: StreamConcurrencyService
) : FlowCollector<Result<Unit, Error>> {

    override suspend fun emit(value: Result<Unit, Error>) {
        // The in-progress flag is cleared before either outcome is handled, so a failed delete
        // also ends the in-progress state.
        impl.isStreamDeleteInProgress = false
        when (value) {
            is Result.Success -> {
                impl.context.logger.trace { "Heartbeat stream record deleted when playback state ${impl.player.playbackState}" }
                // Only a successful delete clears this flag. A failure just logs the error and
                // leaves the flag unchanged.
                impl.isStreamConcurrencyDeletedRecordNext = false
            }

            is Result.Failure -> {
                impl.context.logger.trace { value.value.toString() }
            }
        }
        // A record insert requested while the delete was running is performed now
        if (impl.isStreamPutInQueue) {
            impl.insertStreamRecord(service)
            // The queue flag is cleared only after insertStreamRecord returns.
            impl.isStreamPutInQueue = false
        }
    }
}
