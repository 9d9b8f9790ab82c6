package com.ixletor.vstb7.player

/**
 * @suppress
 * Interface to combine QP players and external players.
 */
interface ComposablePlayer : Player {
    val composedPlayer: Player
    /**
     * Each step is a suspending callback that receives a Player.
     */
    fun addHeartBeatStep(callback: suspend (Player) -> Unit)
    fun addPreLoadStep(callback: suspend (Player) -> Unit)
    fun addStateChangeStep(callback: suspend (Player) -> Unit)
}
