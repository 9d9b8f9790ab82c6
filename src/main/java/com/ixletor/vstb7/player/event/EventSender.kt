/*
 * Sends a timeline event with a suggested action, and the default body does nothing.
 */
package com.ixletor.vstb7.player.event

interface EventSender {
    fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata? = null
    ) {}
}
