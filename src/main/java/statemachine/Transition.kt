package statemachine

import app.ads.PlaybackState2

/**
 * A [Transition] represents a state transition, which may occur at an arbitrary time.
 */
data class Transition(
    val oldState: PlaybackState2,
    val newState: PlaybackState2,
    val payload: HashMap<String, Any>,
    val timestamp: Long,
) {
    /**
     * Both states are rendered through describe(); the payload and timestamp are printed as they
     * are.
     */
    override fun toString(): String =
        "Transition(oldState=${oldState.describe()}, newState=${newState.describe()}, payload=$payload, timestamp=$timestamp)"
}
