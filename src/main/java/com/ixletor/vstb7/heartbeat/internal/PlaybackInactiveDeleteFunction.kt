/*
 * Wraps the manager's playback-inactive record delete in a suspend callable object.
 */
package com.ixletor.vstb7.heartbeat.internal

private class PlaybackInactiveDeleteFunction(private val manager: HeartbeatManagerImpl) {
    suspend operator fun invoke() = manager.deleteStreamRecordOnPlaybackInactive()
}
