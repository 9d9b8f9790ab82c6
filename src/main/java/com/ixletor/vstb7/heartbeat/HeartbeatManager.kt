package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.player.ComposablePlayer

/**
 * Manages heartbeat and stream concurrency handling for a composable player.
 *
 * @property player  The Vstb 7 composable player instance which manages the stream playout
 * @property heartbeatToken The current heartbeatToken assigned or retrieved
 * @property multiStreamMode Represents whether this instance is involved in multi-stream support
 * @property heartbeatService The heartbeat service used by this manager
 * @property streamConcurrencyService The stream concurrency service used by this manager
 */
interface HeartbeatManager {

    val player: ComposablePlayer

    /**
     * Read-only in the interface only. The value still changes through updateHeartbeatToken.
     */
    val heartbeatToken: String

    var multiStreamMode: Boolean

    /**
     * Settable, so the service used for later heartbeats can be replaced after the manager is
     * created.
     */
    var heartbeatService: HeartbeatService?

    var streamConcurrencyService: StreamConcurrencyService?

    /**
     * Updates the heartbeat token.
     */
    fun updateHeartbeatToken(heartbeatToken: String)
}
