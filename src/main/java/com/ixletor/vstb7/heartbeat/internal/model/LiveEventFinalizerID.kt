/*
 * Finalizer outcomes for live events and programs; each name pairs a triggering boundary with its
 * playback action.
 */
package com.ixletor.vstb7.heartbeat.internal.model

internal enum class LiveEventFinalizerID {
    EVENT_START_ACTION_START_PLAYBACK,
    EVENT_END_ACTION_STOP_PLAYBACK,
    EVENT_END_ACTION_NONE,
    OVERFLOW_EVENT_END_ACTION_NONE,
    OVERFLOW_EVENT_END_ACTION_STOP_PLAYBACK,
    PROGRAM_END_ACTION_NONE,
    PROGRAM_END_ACTION_START_PLAYBACK,
}
