/*
 * Wraps the manager's playback-active record insert in a suspend callable object.
 */
package com.ixletor.vstb7.heartbeat.internal

private class PlaybackActiveInsertFunction(private val manager: HeartbeatManagerImpl) {
    suspend operator fun invoke() = manager.insertStreamRecordOnPlaybackActive()
}
