package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import java.lang.ref.WeakReference

/**
 * Contains the player context
 */
internal class PlayerContext(
    val playerAdapter: PlayerAdapter,
    val listeners: Collection<WeakReference<Player.Listener>>,
    val logger: Logger,
    var isPlaybackPauseRequired:Boolean = false,
    var isStreamEnded: Boolean = false
)
