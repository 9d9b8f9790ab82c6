package com.ixletor.vstb7.player.model

/**
 * Configuration for the live stream playback monitoring. Consists of all the configurable items for playback monitoring.
 *
 * @property monitoringTimeIntervalMs Time interval between live monitoring callbacks in milliseconds. Default: 10000 ms (10 seconds)
 * @property liveEdgePositionThreshold Threshold use to determine whether the player is at the live edge. Default: 20
 * @property currentWindowBufferedPositionThreshold Threshold use to determine whether the player buffering position is at the live edge. Default: 40
 */
data class LiveStreamMonitorConfiguration(
    var monitoringTimeIntervalMs: Int = 10000,
    var liveEdgePositionThreshold: Int = 20,
    var currentWindowBufferedPositionThreshold: Int = 40
)
