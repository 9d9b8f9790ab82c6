/*
 * Builds the player's state machine and holds the rules for moving between its states. The
 * PLAYBACK sub-machine takes every PlayerEvent and drives the player adapter. The BUFFERING and
 * SEEKING sub-machines take only PlaybackEvents and just track two-way flags. Each handler returns
 * a TransitionInfo holding a target state and an optional action lambda, or null when the current
 * state has no rule for the event. The handlers share the flags isPlaybackPauseRequired and
 * isStreamEnded on PlayerContext and the adapter's playbackProperties, so a flag set in one state
 * is read in a later one.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.audio.browser.internal.AudioContentMediaControllerAdapter
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.util.StateMachine
import com.ixletor.vstb7.util.TransitionInfo

/**
 * Creates the machine on the given context. The handlers below read the logger, the adapter, the
 * listeners and the flags from it, so it must be ready before the first event arrives.
 */
internal fun playerStateMachine(context: PlayerContext): StateMachine<PlayerContext, PlayerState, PlayerEvent> {
    // Registers the three sub-machines under the PLAYBACK, BUFFERING and SEEKING members of
    // PlayerState, passing every value of each state enum.
    return StateMachine.create(context, PlayerState::class, PlayerEvent::class, PlayerState.values()){

        // Only this sub-machine is typed on the whole PlayerEvent hierarchy, since it must react
        // to user, raw player and playback events. Its handler is the only one here that calls the
        // adapter.
        subMachine(PlaybackState.values(), PlaybackState::class, PlayerEvent::class, PlayerState.PLAYBACK){
            initial(PlaybackState.IDLE)
            transitionHandler(playbackTransitionHandler)
        }

        // Typed on PlayerEvent.PlaybackEvent, so user and raw events never reach
        // bufferingTransitionHandler. It starts INACTIVE.
        subMachine(BufferingState.values(), BufferingState::class, PlayerEvent.PlaybackEvent::class, PlayerState.BUFFERING){
            initial(BufferingState.INACTIVE)
            transitionHandler(bufferingTransitionHandler)
        }

        // Built the same way as buffering, but it switches on the seek start and seek end events
        // instead.
        subMachine(SeekingState.values(), SeekingState::class, PlayerEvent.PlaybackEvent::class, PlayerState.SEEKING){
            initial(SeekingState.INACTIVE)
            transitionHandler(seekingTransitionHandler)
        }
    }
}

/**
 * Wraps handlePlaybackTransition in a function value whose type matches what transitionHandler
 * accepts. The other two handler values below follow the same pattern.
 */
private val playbackTransitionHandler: (PlayerContext, PlaybackState, PlayerEvent) -> TransitionInfo<PlaybackState>? = { context, state, event ->
    handlePlaybackTransition(context, state, event)
}

/**
 * Chooses the next playback state for an event in an outer when on the state and an inner when on
 * the event. The adapter calls sit inside the returned action lambdas, with one exception in
 * transitionToPausedOrStartedState.
 */
private fun handlePlaybackTransition(
    context: PlayerContext,
    state: PlaybackState,
    event: PlayerEvent
): TransitionInfo<PlaybackState>? {
    val corePlayerLogger = context.logger
    corePlayerLogger.trace { "State = $state, Event = $event" }

    // The outer when covers every PlaybackState value, so it needs no else branch. Any event
    // without a matching inner branch falls to else and yields null.
    return when(state) {
        PlaybackState.IDLE -> {
            when(event) {
                // Both flags are cleared before load(). Otherwise a pause request or an end of
                // stream from an earlier session would still be set when the new source is played.
                PlayerEvent.UserEvent.Load -> {
                    TransitionInfo(PlaybackState.LOADING) {
                        context.isPlaybackPauseRequired = false
                        context.isStreamEnded = false
                        context.playerAdapter.load()
                    }
                }
                // Play from IDLE only starts a load, exactly as Load does. Playback itself begins
                // once PlaybackReady arrives in LOADING and autoPlayOnLoad is true.
                PlayerEvent.UserEvent.Play -> {
                    TransitionInfo(PlaybackState.LOADING) {
                        context.isPlaybackPauseRequired = false
                        context.isStreamEnded = false
                        context.playerAdapter.load()
                    }
                }
                // Sends the adapter toward stopping even from IDLE. STOPPING then waits for
                // PlaybackIdle, PlaybackError or PlayerDisposed before it returns to IDLE.
                PlayerEvent.UserEvent.Stop -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Stopping Playback"}
                        context.playerAdapter.stop()
                    }
                }
                is PlayerEvent.UserEvent.Seek -> {
                    // Before the source is loaded there is nothing to seek in. The position is
                    // stored in playbackProperties as initialStartTimeMs for the load to use, and
                    // the state is unchanged.
                    TransitionInfo(state) {
                        context.playerAdapter.playbackProperties = context.playerAdapter.playbackProperties.copy(initialStartTimeMs = event.seekPosMillis)
                    }
                }
                is PlayerEvent.PlaybackEvent.PlaybackReady -> {
                    // From IDLE, PlaybackReady calls play() whatever autoPlayOnLoad says. In
                    // LOADING the same event checks that property first.
                    TransitionInfo(PlaybackState.LOADED) {
                        corePlayerLogger.trace { "Playback Ready" }
                        context.playerAdapter.play()
                    }
                }
                else -> null
            }
        }

        PlaybackState.LOADING -> {
            when (event) {
                is PlayerEvent.UserEvent.Seek -> {
                    // As in IDLE, a seek during loading only updates initialStartTimeMs. For
                    // example, Seek(30000) while loading stores 30000 there and leaves the state
                    // LOADING.
                    TransitionInfo(state) {
                        context.playerAdapter.playbackProperties = context.playerAdapter.playbackProperties.copy(initialStartTimeMs = event.seekPosMillis)
                    }
                }
                PlayerEvent.UserEvent.Stop -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Stopping Playback"}
                        context.playerAdapter.stop()
                    }
                }
                is PlayerEvent.UserEvent.Abort -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Aborting Playback with ${event.error}"}
                        context.playerAdapter.stop()
                        context.listeners.forEach{it.get()?.onError(event.error)}
                    }
                }
                // PlaybackIdle here is not a reply to a stop request, so the branch calls
                // dispose() on the adapter and does not call stop().
                PlayerEvent.PlaybackEvent.PlaybackIdle -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Playback Stopped Externally" }
                        context.playerAdapter.dispose()
                    }
                }
                PlayerEvent.PlaybackEvent.PlaybackReady -> {
                    // The state becomes LOADED either way. If autoPlayOnLoad is false, play() is
                    // not called and playback waits for a later Play event.
                    TransitionInfo(PlaybackState.LOADED) {
                        corePlayerLogger.trace { "Playback Ready with auto play on load: ${context.playerAdapter.playbackProperties.autoPlayOnLoad}"}
                        if(context.playerAdapter.playbackProperties.autoPlayOnLoad) {
                            context.playerAdapter.play()
                        }
                    }
                }
                PlayerEvent.UserEvent.Pause -> {
                    // The pause cannot be applied yet, so it is recorded in the flag.
                    // transitionToPausedOrStartedState reads it once rendering starts in LOADED.
                    TransitionInfo(state){
                        corePlayerLogger.trace { "Received signal to pause playback while still in LOADING state"}
                        context.isPlaybackPauseRequired = true
                    }
                }
                is PlayerEvent.PlaybackEvent.PlaybackError -> {
                    // The adapter is stopped first and then the error goes to each listener.
                    // References whose get() returns null are skipped.
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Error ${event.error}" }
                        context.playerAdapter.stop()
                        context.listeners.forEach { it.get()?.onError(event.error) }
                    }
                }
                else -> null
            }
        }

        // LOADED means the source is prepared but not yet rendering. The state is also entered
        // again when the stream ends in STARTED, so Play here may be a replay.
        PlaybackState.LOADED -> {
            when (event) {
                PlayerEvent.UserEvent.Play -> {
                    TransitionInfo(state) {
                        // Rewinds only when repeat is enabled and the stream has reached its end.
                        // For example, with repeat on, the sequence PlaybackEnded, then LOADED,
                        // then Play calls seek(0L) before play(). With repeat off, play() is
                        // called from the current position.
                        if (context.playerAdapter.repeatPlaybackOnStreamEnd && context.isStreamEnded) {
                            // The flag is cleared before seeking, so a second Play before the next
                            // end does not rewind again.
                            context.isStreamEnded = false
                            context.playerAdapter.seek(0L)
                        }
                        context.playerAdapter.play()
                    }
                }
                PlayerEvent.UserEvent.Stop -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Stopping Playback" }
                        context.playerAdapter.stop()
                    }
                }
                is PlayerEvent.UserEvent.Seek -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking" }
                        context.playerAdapter.seek(event.seekPosMillis, event.seekPreference)
                    }
                }
                is PlayerEvent.UserEvent.SeekToLiveEdge -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking To Default Live Position" }
                        context.playerAdapter.seekToLiveEdge()
                    }
                }
                is PlayerEvent.UserEvent.SeekForward -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking Forward" }
                        context.playerAdapter.seekForward()
                    }
                }
                is PlayerEvent.UserEvent.SeekBack -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking Back" }
                        context.playerAdapter.seekBack()
                    }
                }
                is PlayerEvent.UserEvent.Abort -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Aborting Playback with ${event.error}" }
                        context.playerAdapter.stop()
                        context.listeners.forEach { it.get()?.onError(event.error) }
                    }
                }
                // The start of rendering turns LOADED into STARTED, or into PAUSED if a pause was
                // requested while loading.
                PlayerEvent.PlaybackEvent.PlaybackRenderStart -> {
                    transitionToPausedOrStartedState(context, corePlayerLogger)
                }
                is PlayerEvent.PlaybackEvent.PlaybackError -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Playback Error ${event.error}" }
                        context.playerAdapter.stop()
                        context.listeners.forEach { it.get()?.onError(event.error) }
                    }
                }
                PlayerEvent.PlaybackEvent.PlaybackIdle -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Playback Stopped Externally" }
                        context.playerAdapter.dispose()
                    }
                }
                // A play reported by the player itself is handled like render start, so a pause
                // queued in LOADING is still applied.
                PlayerEvent.RawPlayerEvent.Play -> {
                    transitionToPausedOrStartedState(context, corePlayerLogger)
                }
                PlayerEvent.RawPlayerEvent.Pause -> {
                    // An external pause moves to PAUSED without calling pause() on the adapter.
                    // Only an ExoPlayerAdapter has its isPlaybackPaused set; for other adapters
                    // the safe cast gives null and the assignment is skipped.
                    TransitionInfo(PlaybackState.PAUSED) {
                        corePlayerLogger.trace { "Playback Paused Externally" }
                        (context.playerAdapter as? ExoPlayerAdapter)?.isPlaybackPaused = true
                    }
                }
                else -> null
            }
        }

        // STARTED allows pause, the seek variants, stop, abort and the end, idle and error events
        // coming from the player.
        PlaybackState.STARTED -> {
            when (event) {
                PlayerEvent.UserEvent.Pause -> {
                    TransitionInfo(PlaybackState.PAUSED) {
                        // This branch pauses through the adapter because the request came from the
                        // user. The raw pause branch below only records the change, since the
                        // player has already paused.
                        context.playerAdapter.pause()
                    }
                }
                PlayerEvent.RawPlayerEvent.Pause -> {
                    TransitionInfo(PlaybackState.PAUSED) {
                        corePlayerLogger.trace { "Playback Paused Externally" }
                        (context.playerAdapter as? ExoPlayerAdapter)?.isPlaybackPaused = true
                    }
                }
                is PlayerEvent.UserEvent.Seek -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking" }
                        context.playerAdapter.seek(event.seekPosMillis, event.seekPreference)
                    }
                }
                PlayerEvent.UserEvent.SeekToLiveEdge -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seek To Default Live Position" }
                        context.playerAdapter.seekToLiveEdge()
                    }
                }
                is PlayerEvent.UserEvent.SeekForward -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking Forward" }
                        context.playerAdapter.seekForward()
                    }
                }
                is PlayerEvent.UserEvent.SeekBack -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking Back" }
                        context.playerAdapter.seekBack()
                    }
                }
                PlayerEvent.UserEvent.Stop -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Stopping Playback" }
                        context.playerAdapter.stop()
                    }
                }
                is PlayerEvent.UserEvent.Abort -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Aborting Playback with ${event.error}" }
                        context.playerAdapter.stop()
                        context.listeners.forEach { it.get()?.onError(event.error) }
                    }
                }
                PlayerEvent.PlaybackEvent.PlaybackEnded -> {
                    // Returns to LOADED rather than IDLE, so the source stays loaded.
                    // isStreamEnded is set before the listeners are told, so a Play handled later
                    // in LOADED can see it for the repeat check.
                    TransitionInfo(PlaybackState.LOADED){
                        corePlayerLogger.trace { "Ending Playback - End of Source" }
                        context.isStreamEnded = true
                        context.listeners.forEach { it.get()?.onStreamEnded() }
                    }
                }
                PlayerEvent.PlaybackEvent.PlaybackIdle -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Playback Stopped Externally" }
                        context.playerAdapter.dispose()
                    }
                }
                is PlayerEvent.PlaybackEvent.PlaybackError -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Playback Error ${event.error}" }
                        context.playerAdapter.stop()
                        context.listeners.forEach { it.get()?.onError(event.error) }
                    }
                }
                is PlayerEvent.RawPlayerEvent.Stop -> {
                    // An external stop still calls stop() on the adapter, while the PlaybackIdle
                    // branch above calls dispose().
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Playback Stopped Externally" }
                        context.playerAdapter.stop()
                    }
                }
                else -> null
            }
        }

        // PAUSED resumes to STARTED on Play, whether from the user or raw. Seeks keep the state
        // PAUSED.
        PlaybackState.PAUSED -> {
            when (event) {
                PlayerEvent.UserEvent.Play -> {
                    // The state is set to STARTED as soon as the request is made. No render-start
                    // event is awaited here, unlike in LOADED.
                    TransitionInfo(PlaybackState.STARTED) {
                        context.playerAdapter.play()
                    }
                }
                PlayerEvent.RawPlayerEvent.Play -> {
                    TransitionInfo(PlaybackState.STARTED) {
                        corePlayerLogger.trace { "Playback Started Externally" }
                        (context.playerAdapter as? ExoPlayerAdapter )?.isPlaybackPaused = false
                    }
                }
                is PlayerEvent.UserEvent.Seek -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking" }
                        context.playerAdapter.seek(event.seekPosMillis, event.seekPreference)
                    }
                }
                is PlayerEvent.UserEvent.SeekToLiveEdge -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking To Default Live Position" }
                        context.playerAdapter.seekToLiveEdge()
                    }
                }
                is PlayerEvent.UserEvent.SeekForward -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking Forward" }
                        context.playerAdapter.seekForward()
                    }
                }
                is PlayerEvent.UserEvent.SeekBack -> {
                    TransitionInfo(state) {
                        corePlayerLogger.trace { "Seeking Back" }
                        context.playerAdapter.seekBack()
                    }
                }
                PlayerEvent.UserEvent.Stop -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Playback Stopping" }
                        context.playerAdapter.stop()
                    }
                }
                PlayerEvent.PlaybackEvent.PlaybackIdle -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Playback Stopped Externally" }
                        context.playerAdapter.dispose()
                    }
                }
                is PlayerEvent.UserEvent.Abort -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Aborting Playback with ${event.error}" }
                        context.playerAdapter.stop()
                        context.listeners.forEach { it.get()?.onError(event.error) }
                    }
                }
                PlayerEvent.PlaybackEvent.PlaybackEnded -> {
                    // Returns to LOADED with only a trace. No flag is set and no listener is
                    // notified in this branch.
                    TransitionInfo(PlaybackState.LOADED) {
                        corePlayerLogger.trace { "Playback Ending - End of Source" }
                    }
                }
                is PlayerEvent.PlaybackEvent.PlaybackError -> {
                    TransitionInfo(PlaybackState.STOPPING) {
                        corePlayerLogger.trace { "Playback Error ${event.error}" }
                        context.playerAdapter.stop()
                        context.listeners.forEach { it.get()?.onError(event.error) }
                    }
                }
                is PlayerEvent.PlaybackEvent.PlaybackReady -> {
                    // Only an AudioContentMediaControllerAdapter moves to LOADED and is played on
                    // PlaybackReady. For any other adapter the event returns a TransitionInfo for
                    // PAUSED with no action, which differs from the null given to unmatched
                    // events.
                    if (context.playerAdapter is AudioContentMediaControllerAdapter) {
                        TransitionInfo(PlaybackState.LOADED) {
                            corePlayerLogger.trace { "Playback Ready" }
                            (context.playerAdapter as AudioContentMediaControllerAdapter).play()
                        }
                    } else {
                        TransitionInfo(state)
                    }
                }
                else -> null
            }
        }

        // STOPPING waits for the player to confirm the stop. Raw play or pause events can still
        // pull it back into STARTED or PAUSED.
        PlaybackState.STOPPING -> {
            when (event) {
                PlayerEvent.PlaybackEvent.PlaybackEnded -> {
                    TransitionInfo(PlaybackState.LOADED) {
                        corePlayerLogger.trace { "Playback Ending - End of Source" }
                    }
                }
                PlayerEvent.PlaybackEvent.PlaybackIdle -> {
                    // This is the normal end of a stop: the adapter is disposed and the machine
                    // returns to IDLE, where Load or Play can start again.
                    TransitionInfo(PlaybackState.IDLE) {
                        corePlayerLogger.trace { "Playback Stopped" }
                        context.playerAdapter.dispose()
                    }
                }
                is PlayerEvent.PlaybackEvent.PlaybackError -> {
                    // An error while stopping also ends in IDLE. The adapter is disposed rather
                    // than stopped again, and the listeners are then given the error.
                    TransitionInfo(PlaybackState.IDLE) {
                        corePlayerLogger.trace { "Playback Error ${event.error}" }
                        context.playerAdapter.dispose()
                        context.listeners.forEach { it.get()?.onError(event.error) }
                    }
                }
                PlayerEvent.RawPlayerEvent.Play -> {
                    TransitionInfo(PlaybackState.STARTED) {
                        corePlayerLogger.trace { "Playback Started Externally" }
                        (context.playerAdapter as? ExoPlayerAdapter )?.isPlaybackPaused = false
                    }
                }
                PlayerEvent.RawPlayerEvent.Pause -> {
                    TransitionInfo(PlaybackState.PAUSED) {
                        corePlayerLogger.trace { "Playback Paused Externally" }
                        (context.playerAdapter as? ExoPlayerAdapter )?.isPlaybackPaused = true
                    }
                }
                // PlayerDisposed reaches IDLE without calling dispose() again, only writing a
                // trace.
                PlayerEvent.PlaybackEvent.PlayerDisposed -> {
                    TransitionInfo(PlaybackState.IDLE) {
                        corePlayerLogger.trace { "Playback Disposed" }
                    }
                }
                else -> null
            }
        }
    }
}

// Applies a pending pause request immediately, otherwise reports playback as started.
private fun transitionToPausedOrStartedState(
    context: PlayerContext,
    corePlayerLogger: Logger
) = if (context.isPlaybackPauseRequired) {
    // pause() runs here while the transition is being chosen, not inside an action lambda as in
    // the other branches. The returned TransitionInfo carries no action.
    corePlayerLogger.trace { "Pausing the playback since we received a signal to pause while on LOADING state" }
    context.playerAdapter.pause()
    // The flag is cleared so the request is used once. A later render start or raw Play in LOADED
    // then goes to STARTED.
    context.isPlaybackPauseRequired = false
    TransitionInfo(PlaybackState.PAUSED)
} else {
    corePlayerLogger.trace { "Playback started" }
    TransitionInfo(PlaybackState.STARTED)
}

/**
 * Adapts handleBufferingTransition to the handler type of the BUFFERING sub-machine.
 */
private val bufferingTransitionHandler: (PlayerContext, BufferingState, PlayerEvent.PlaybackEvent) -> TransitionInfo<BufferingState>? = { context, state, event ->
    handleBufferingTransition(context, state, event)
}

/**
 * A two-state toggle: INACTIVE goes to ACTIVE on PlaybackBufferingStart and back on
 * PlaybackBufferingEnd. The action lambdas only write traces and never touch the adapter or
 * context flags.
 */
private fun handleBufferingTransition(
    context: PlayerContext,
    state: BufferingState,
    event: PlayerEvent.PlaybackEvent
): TransitionInfo<BufferingState>? {
    val corePlayerLogger = context.logger
    corePlayerLogger.trace { "Buffering transition handler" }
    corePlayerLogger.trace { "State: $state" }
    corePlayerLogger.trace { "Event: $event" }
    return when(state) {
        BufferingState.INACTIVE -> {
            when (event) {
                // Any other PlaybackEvent, including a BufferingEnd that arrives while INACTIVE,
                // falls to else and returns null.
                PlayerEvent.PlaybackEvent.PlaybackBufferingStart -> {
                    TransitionInfo(BufferingState.ACTIVE) {
                        corePlayerLogger.trace { "Started Buffering" }
                    }
                }
                else -> null
            }

        }
        BufferingState.ACTIVE -> {
            when (event) {
                // A second BufferingStart while ACTIVE matches no branch and returns null, so a
                // start repeated twice needs only one end.
                PlayerEvent.PlaybackEvent.PlaybackBufferingEnd -> {
                    TransitionInfo(BufferingState.INACTIVE) {
                        corePlayerLogger.trace { "Stopped Buffering" }
                    }
                }
                else -> null
            }
        }
    }
}

/**
 * Adapts handleSeekingTransition to the handler type of the SEEKING sub-machine.
 */
private val seekingTransitionHandler: (PlayerContext, SeekingState, PlayerEvent.PlaybackEvent) -> TransitionInfo<SeekingState>? = { context, state, event ->
    handleSeekingTransition(context, state, event)
}

/**
 * Follows the same toggle pattern as the buffering handler, driven by PlaybackSeekStart and
 * PlaybackSeekEnd. It does not react to the user Seek events handled in the playback handler.
 */
private fun handleSeekingTransition(
    context: PlayerContext,
    state: SeekingState,
    event: PlayerEvent.PlaybackEvent
): TransitionInfo<SeekingState>? {
    val corePlayerLogger = context.logger
    corePlayerLogger.trace { "Seek transition handler" }
    corePlayerLogger.trace { "State: $state" }
    corePlayerLogger.trace { "Event: $event" }
    return when(state) {
        SeekingState.INACTIVE -> {
            when (event) {
                // Only a seek start leaves INACTIVE. A seek end received here returns null.
                PlayerEvent.PlaybackEvent.PlaybackSeekStart -> {
                    TransitionInfo(SeekingState.ACTIVE) {
                        corePlayerLogger.trace { "Started Seeking" }
                    }
                }
                else -> null
            }

        }
        SeekingState.ACTIVE -> {
            when (event) {
                // Repeated seek starts while ACTIVE return null, and one PlaybackSeekEnd returns
                // the machine to INACTIVE.
                PlayerEvent.PlaybackEvent.PlaybackSeekEnd -> {
                    TransitionInfo(SeekingState.INACTIVE) {
                        corePlayerLogger.trace { "Stopped Seeking" }
                    }
                }
                else -> null
            }
        }
    }
}
