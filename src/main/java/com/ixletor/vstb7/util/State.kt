package com.ixletor.vstb7.util

/**
 * A state of a [StateMachine]. A machine's state maps each of its regions (sub-machines) to the
 * region's own state, whose [activeValues] hold the region's current value.
 */
data class State<out S>(
    val valueMap: Map<out S, State<*>> = emptyMap(),
    private val values: List<Any> = emptyList()
) {

    fun activeValues(): List<Any> = values

    companion object {
        /**
         * The state before the first transition: no region has a value yet.
         */
        val STATE_EMPTY: State<Nothing> = State()
    }
}
