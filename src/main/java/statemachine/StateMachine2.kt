package statemachine

import app.ads.PlaybackState2
import time.Clock

/**
 * The [StateMachine2] is responsible for tracking updates to [PlaybackState2].
 */
interface StateMachine2 {
    /**
     * Get the time that [state] was active.
     */
    fun stateTime(state: PlaybackState2, now: Long = Clock.now()): Long

    /**
     * List all object that transitioned from [state].
     */
    fun transitionsFrom(state: PlaybackState2): List<Transition>

    /**
     * Set [state] with [payload] to update the state machine.
     */
    fun setState(state: PlaybackState2, payload: HashMap<String, Any> = HashMap(), timestamp: Long = Clock.now())

    /**
     * Reset the state machine back to it's base configuration.
     */
    fun reset()

    /**
     * Stop the state machine.
     */
    fun stop()

    /**
     * Install a custom state mapping to the machine.
     */
    fun addMapping(mapping: StateMapping)
}
