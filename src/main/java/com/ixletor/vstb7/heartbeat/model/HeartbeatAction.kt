/*
 * Heartbeat actions: continue, stop gracefully, or abort for one of three listed causes.
 */
package com.ixletor.vstb7.heartbeat.model

enum class HeartbeatAction {
    GRACEFUL_STOP,
    CONTINUE,
    ABORT_ROAMING,
    ABORT_NOT_ENTITLED,
    ABORT_BLACKOUT,
}
