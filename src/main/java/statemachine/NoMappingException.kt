/*
 * Signals a state change that has no mapping between the two states, describing both states in its
 * message and its toString.
 */
package statemachine

import app.ads.PlaybackState2

data class NoMappingException(
    private val oldState: PlaybackState2,
    private val newState: PlaybackState2
) : Throwable("No mapping found for state ${newState.describe()} from ${oldState.describe()}") {
    override fun toString(): String =
        "No mapping found for state ${newState.describe()} from ${oldState.describe()}"
}
