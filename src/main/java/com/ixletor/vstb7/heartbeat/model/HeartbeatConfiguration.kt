package com.ixletor.vstb7.heartbeat.model

/**
 * heartbeatEndPointURL is the only argument without a default. 60000 ms is 60 s, and 900000 ms is
 * 15 × 60 × 1000. trackViewersCount alone is nullable, so null stays distinct from false.
 * stopPlayerOnStreamTimelineEvent is passed as shouldStopPlayback at program end.
 */
data class HeartbeatConfiguration(
    /**
     * The URL to fetch Concurrency information from (if supported).
     */
    val streamConcurrencyEndPointURL: String? = null,

    /**
     * The URL to send Heartbeat requests and fetch Entitlement information from (if supported).
     */
    val heartbeatEndPointURL: String,

    /**
     * The time interval to perform heartbeat checks.
     *
     * The default value is 60s.
     */
    val heartbeatSyncIntervalMs: Long = 60000,

    /**
     * The maximum number of allowed heartbeat failures to tolerate before ignoring/aborting the
     * service.
     *
     * Default: 2
     */
    val heartbeatMaxAllowedFailures: Int = 2,

    /**
     * Flag indicating whether the player plugins should attempt recording bookmarks.
     *
     * The default value is false.
     */
    val recordBookmark: Boolean = false,

    /**
     * Duration (in MS) that the post-event slate should remain being displayed prior to
     * stopping playback.
     *
     * The default value is 900,000 (15 minutes).
     */
    val showPostEventSlateTimeMs: Long = 900000,

    /**
     * Defaulted to `TRUE`, which means playback should be stopped/interrupted
     * on a stream timeline event.
     */
    val stopPlayerOnStreamTimelineEvent: Boolean = true,

    /**
     * Whether the concurrency check runs in multi-stream mode.
     *
     * The default value is false.
     */
    val multiStreamMode: Boolean = false,

    /**
     * Whether viewer counts should be tracked by the concurrency backend.
     *
     * The default value is false.
     */
    val trackViewersCount: Boolean? = false,

    )
