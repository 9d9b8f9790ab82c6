/*
 * Sends one heartbeat and handles the outcome: a success resets the failure count, applies any
 * response and schedules the next heartbeat, while a failure increments the count and calls
 * onFailure.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.player.Player

internal suspend fun HeartbeatManagerImpl.HeartbeatSyncHandler.HeartbeatSyncResponseCoroutine(
    player: Player,
    playerRef: Player
) {
    // The playback position is only sent for non-live content when bookmarks are recorded
    val timeMs = if (!player.isLive && manager.context.heartbeatConfiguration.recordBookmark)
        player.currentTimeInWindowMs
    else null

    // If the manager has no heartbeat service, the response is null, neither branch below runs and
    // no next heartbeat is scheduled.
    val heartbeatServiceResponse =
        manager.heartbeatService?.heartbeat(manager.heartbeatToken, timeMs)
    manager.context.logger.trace { "Heartbeat service response: $heartbeatServiceResponse" }
    when (heartbeatServiceResponse) {
        is Result.Success -> {
            failureCount = 0
            // A success with a null value still resets the count and schedules the next heartbeat.
            heartbeatServiceResponse.value?.let { heartbeatResponse ->
                onApplyResponse(heartbeatResponse)
                onResponse(heartbeatResponse, player)
            }
            manager.context.logger.trace { "Scheduling next heartbeat on Success response" }
            scheduleNextHeartbeat()
        }

        is Result.Failure -> {
            failureCount++
            onFailure(heartbeatServiceResponse.value, playerRef)
        }
    }
}
