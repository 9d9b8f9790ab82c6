package statemachine

import app.ads.PlaybackState2

/**
 * A [StateMapping] maps a single [PlaybackState2] to a set of desired states.
 *
 * A mapping must consist of an originating state and a set of transition states.
 * The machine won't transition to a non-listed state if it is currently in the
 * originating state.
 *
 * [onEntry] and [onExit] can be used to respond to state transitions.
 */
data class StateMapping(
        val state: PlaybackState2,
        val transactions: Set<PlaybackState2>,
        val onExit: (t: Transition) -> Unit = {},
        val onEntry: (t: Transition) -> Unit = {},
)
