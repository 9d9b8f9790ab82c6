// Stand-in for the Pritenix analytics SDK's state machine (its partial copy has the StateMachine2 interface and its
// mappings, and lacks the implementation): it starts in ContentIdle, moves only along the installed mappings (another
// move throws NoMappingException; a move to the state it is in does nothing), runs the mappings' exit and entry
// handlers, and keeps its transitions to tell how long a state was held; reset forgets them (a new content session
// starts so, from the state the machine is in). Once stopped it takes no more states.
package statemachine

import app.ads.PlaybackState2

class StateMachineImpl : StateMachine2 {
    private val mappings = HashMap<PlaybackState2, StateMapping>()
    private val transitions = mutableListOf<Transition>()
    private var state: PlaybackState2 = PlaybackState2.ContentState.ContentIdle
    private var stopped = false

    override fun stateTime(state: PlaybackState2, now: Long): Long =
        transitions.withIndex().filter { it.value.newState == state }.sumOf { (index, transition) ->
            (transitions.getOrNull(index + 1)?.timestamp ?: now) - transition.timestamp
        }

    override fun transitionsFrom(state: PlaybackState2): List<Transition> = transitions.filter { it.oldState == state }

    override fun setState(state: PlaybackState2, payload: HashMap<String, Any>, timestamp: Long) {
        if (stopped || state == this.state) return
        val mapping = mappings[this.state]
        if (mapping != null && state !in mapping.transactions) throw NoMappingException(this.state, state)
        val transition = Transition(this.state, state, payload, timestamp)
        transitions.add(transition)
        this.state = state
        mapping?.onExit?.invoke(transition)
        mappings[state]?.onEntry?.invoke(transition)
    }

    override fun reset() {
        transitions.clear()
    }

    override fun stop() {
        stopped = true
    }

    override fun addMapping(mapping: StateMapping) {
        mappings[mapping.state] = mapping
    }
}
