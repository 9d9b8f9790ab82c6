/*
 * Declares the single hook for handing a player to analytics reporting.
 */
package com.ixletor.vstb7.analytics.session.playback

import com.ixletor.vstb7.player.Player

interface PlayerResolver {
    fun attachPlayer(player: Player)
}
