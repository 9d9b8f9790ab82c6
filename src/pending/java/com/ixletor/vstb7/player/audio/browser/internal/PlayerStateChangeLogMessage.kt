package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.audio.browser.internal.CoreAudioPlayer.PlayerStateInfo

/**
 * The purpose of this function is to log the changes in an audio player's state.
 *
 * @param from - what is the previous player state?
 * @param to - what is the new player state?
 */
internal class PlayerStateChangeLogMessage(private val from: PlayerStateInfo, private val to: PlayerStateInfo) : Function0<String> {

    /**
     * Both states are printed with their own toString.
     */
    override fun invoke(): String = "State changed from: $from to $to"
}
