/*
 * When the stream ends, this runs the manager's playback-inactive record delete.
 */
package com.ixletor.vstb7.heartbeat.internal

internal suspend fun HeartbeatManagerImpl.StreamEndedCoroutine() {
      deleteStreamRecordOnPlaybackInactive()
}
