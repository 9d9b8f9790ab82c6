package com.ixletor.vstb7.util

/**
 * The answer of a transition handler: the state to move to and the action to run on the way.
 * A handler returns null when its state does not handle the event.
 */
class TransitionInfo<out S>(
    val targetState: S,
    val action: (() -> Unit)? = null
)
