package com.ixletor.vstb7.util

import kotlin.reflect.KClass

/**
 * A state machine of parallel regions: each region is a sub-machine keyed by a value of [S] with its
 * own states, initial state and transition handler. An event goes to every region whose event type
 * it is; a region whose handler answers with a [TransitionInfo] runs its action and moves to its
 * target state, the others keep their state.
 */
class StateMachine<C, S : Any, E : Any> private constructor(
    private val context: C,
    private val regions: List<Region<C, S, *, *>>
) {

    internal class Region<C, S, T : Any, TE : Any>(
        val key: S,
        val eventClass: KClass<TE>,
        val initial: T,
        val handler: (C, T, TE) -> TransitionInfo<T>?
    ) {
        fun next(context: C, value: Any, event: Any): T {
            if (!eventClass.isInstance(event)) {
                @Suppress("UNCHECKED_CAST")
                return value as T
            }
            @Suppress("UNCHECKED_CAST")
            val info = handler(context, value as T, event as TE) ?: return value
            info.action?.invoke()
            return info.targetState
        }
    }

    /**
     * Returns the state that [event] leads to from [state]. From [State.STATE_EMPTY] every region
     * starts in its initial state.
     */
    fun transition(state: State<S>, event: Any): State<S> {
        val valueMap = LinkedHashMap<S, State<*>>()
        regions.forEach { region ->
            val current = state.valueMap[region.key]?.activeValues()?.firstOrNull()
            val value = if (current == null) region.initial else region.next(context, current, event)
            valueMap[region.key] = State<Nothing>(values = listOf(value))
        }
        return State(valueMap)
    }

    class SubMachineBuilder<C, T : Any, TE : Any> internal constructor() {
        internal var initial: T? = null
        internal var handler: ((C, T, TE) -> TransitionInfo<T>?)? = null

        fun initial(state: T) {
            initial = state
        }

        fun transitionHandler(handler: (C, T, TE) -> TransitionInfo<T>?) {
            this.handler = handler
        }
    }

    class Builder<C, S : Any, E : Any> internal constructor() {
        internal val regions = mutableListOf<Region<C, S, *, *>>()

        /**
         * Adds the region [key] with the states [values]; it receives the events of type [eventClass].
         */
        fun <T : Any, TE : Any> subMachine(
            values: Array<T>,
            stateClass: KClass<T>,
            eventClass: KClass<TE>,
            key: S,
            init: SubMachineBuilder<C, T, TE>.() -> Unit
        ) {
            val builder = SubMachineBuilder<C, T, TE>().apply(init)
            val initial = requireNotNull(builder.initial ?: values.firstOrNull()) { "No initial state for $key" }
            val handler = builder.handler ?: { _, _, _ -> null }
            regions.add(Region(key, eventClass, initial, handler))
        }
    }

    companion object {
        /**
         * Builds a machine over [context] whose regions are keyed by [values] of [stateClass] and
         * which takes events of [eventClass].
         */
        fun <C, S : Any, E : Any> create(
            context: C,
            stateClass: KClass<S>,
            eventClass: KClass<E>,
            values: Array<S>,
            init: Builder<C, S, E>.() -> Unit
        ): StateMachine<C, S, E> {
            val builder = Builder<C, S, E>().apply(init)
            return StateMachine(context, values.mapNotNull { key -> builder.regions.firstOrNull { it.key == key } })
        }
    }
}
