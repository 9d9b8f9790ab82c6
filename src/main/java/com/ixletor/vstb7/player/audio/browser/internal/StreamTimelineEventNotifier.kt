/*
 * Holds one stream timeline event with its action and optional metadata, then passes all three
 * unchanged to whichever listener it is invoked with.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata

/**
 * This function is responsible for notifying of stream timeline events
 */
internal class StreamTimelineEventNotifier(
    private val event: StreamTimelineEvent,
    private val action: Action,
    private val metadata: StreamTimelineMetadata?
) : (Player.Listener) -> Unit {

    /**
     * Null metadata is forwarded as is.
     */
    override fun invoke(listener: Player.Listener) = listener.onEventReceived(event, action, metadata)
}
