/*
 * Registers, for each content, ad and ad-break state, the states a StateMachine2 may move to, with
 * optional onExit and onEntry lambdas that forward the change to a PlaybackTracker together with
 * the sendEvent sink. Every lambda captures the same tracker and sendEvent, so events reach the
 * caller through whichever callback the machine runs. activeTime then reads the recorded
 * transitions out of AdPlaying, groups them per ad and sums the gaps between them.
 */
package statemachine

import app.ads.PlaybackState2.AdState
import app.ads.PlaybackState2.AdState.AdProgress
import app.ads.PlaybackState2.ContentState
import time.Clock
import pritenix.model.Event
import playback.events.PlaybackTracker

/**
 * Install state mappings to [StateMachine2].
 */
fun StateMachine2.installTransitions(stateProcessor: PlaybackTracker, sendEvent: (e: Event) -> Unit) {
    // Content states are registered first and ad and ad-break states second; the two groups share
    // no origin state, so no state is mapped twice.
    installGuardedMappings(stateProcessor, sendEvent)
    installEventMappings(stateProcessor, sendEvent)
}

private fun StateMachine2.installGuardedMappings(tracker: PlaybackTracker, sendEvent: (e: Event) -> Unit) {
    // From idle, playback may only be requested or fail; this mapping has no callbacks.
    addMapping(
        StateMapping(
            ContentState.ContentIdle,
            setOf(
                ContentState.ContentRequested,
                ContentState.ContentError
            )
        )
    )

    // A request may begin an ad break through AdStarted before any content buffers; entry reports
    // the request to the tracker.
    addMapping(
        StateMapping(
            ContentState.ContentRequested,
            setOf(
                ContentState.ContentBuffering,
                ContentState.ContentStopped,
                ContentState.ContentError,
                AdProgress.AdStarted,
            ),
            onEntry = { tracker.requestContent(sendEvent) },
        )
    )

    // The two lambdas are positional, so the first is onExit (buffer end) and the second is
    // onEntry (buffer start, given the transition); swapping them would report buffering the wrong
    // way round.
    addMapping(
        StateMapping(
            ContentState.ContentBuffering,
            setOf(
                ContentState.ContentPlaying,
                ContentState.ContentPaused,
                ContentState.ContentSeeking,
                ContentState.ContentStopped,
                ContentState.ContentError,
                ContentState.ContentRequested,
                AdProgress.AdStarted,
            ),
            { tracker.onContentBufferEnd(sendEvent) },
            { tracker.onContentBufferStart(it, sendEvent) },
        )
    )

    // Leaving playback clears the tracker's playhead position and entering it reports play; unlike
    // the other content states, it may also go straight to AdPlaying without passing through
    // AdStarted.
    addMapping(
        StateMapping(
            ContentState.ContentPlaying,
            setOf(
                ContentState.ContentBuffering,
                ContentState.ContentPaused,
                ContentState.ContentSeeking,
                ContentState.ContentCompleted,
                ContentState.ContentStopped,
                ContentState.ContentError,
                ContentState.ContentRequested,
                AdState.AdPlaying,
                AdProgress.AdStarted,
            ),
            { tracker.clearPlayheadPosition() },
            { tracker.playContent(sendEvent) },
        )
    )

    // Entry reports the pause; paused content may complete, stop or be re-requested without
    // resuming first.
    addMapping(
        StateMapping(
            ContentState.ContentPaused,
            setOf(
                ContentState.ContentBuffering,
                ContentState.ContentPlaying,
                ContentState.ContentSeeking,
                ContentState.ContentCompleted,
                ContentState.ContentStopped,
                ContentState.ContentError,
                ContentState.ContentRequested,
                AdProgress.AdStarted,
            ),
            onEntry = { tracker.pauseContent(sendEvent) }
        )
    )

    // Entry hands the transition's payload to onContentSeekEnd, so whatever payload the caller
    // gave setState reaches the tracker.
    addMapping(
        StateMapping(
            ContentState.ContentSeeking,
            setOf(
                ContentState.ContentBuffering,
                ContentState.ContentPlaying,
                ContentState.ContentPaused,
                ContentState.ContentCompleted,
                ContentState.ContentStopped,
                ContentState.ContentError,
                ContentState.ContentRequested,
                AdProgress.AdStarted,
            ),
            onEntry = { tracker.onContentSeekEnd(it.payload, sendEvent) },
        )
    )

    // After completion, only a new request, an ad break or a seek is allowed.
    addMapping(
        StateMapping(
            ContentState.ContentCompleted,
            setOf(
                ContentState.ContentRequested,
                AdProgress.AdStarted,
                ContentState.ContentSeeking
            ),
            onEntry = { tracker.completeContent(sendEvent) }
        )
    )

    // Stopped, like ContentError below, can only move on to a new ContentRequested.
    addMapping(
        StateMapping(
            ContentState.ContentStopped,
            setOf(ContentState.ContentRequested),
            onEntry = { tracker.stopPlayback(sendEvent) }
        )
    )

    // Entry passes the transition's payload to the tracker's error handler.
    addMapping(
        StateMapping(
            ContentState.ContentError,
            setOf(ContentState.ContentRequested),
            onEntry = { tracker.onContentError(it.payload, sendEvent) }
        )
    )


}

/**
 * Each ad and ad-break state lists ContentStopped among its targets, so playback can be stopped
 * from inside any ad or break.
 */
private fun StateMachine2.installEventMappings(tracker: PlaybackTracker, sendEvent: (Event) -> Unit) {
    // As with content buffering, the first lambda is onExit and the second is onEntry.
    addMapping(
        StateMapping(
            AdState.AdBuffering,
            setOf(
                AdState.AdPlaying,
                AdState.AdPaused,
                AdState.AdSeeking,
                AdState.AdSkipped,
                AdState.AdError,
                ContentState.ContentStopped,
            ),
            { tracker.onAdBufferEnd(sendEvent) },
            { tracker.onAdBufferStart(it, sendEvent) },
        )
    )

    addMapping(
        StateMapping(
            AdState.AdPlaying,
            setOf(
                AdState.AdBuffering,
                AdState.AdPaused,
                AdState.AdSeeking,
                AdState.AdCompleted,
                AdState.AdSkipped,
                AdState.AdError,
                ContentState.ContentStopped,
            ),
            onEntry = { tracker.resumeAd(sendEvent) },
        )
    )

    // Seeking is the only AdState whose targets include a content state other than ContentStopped,
    // so a seek may leave the ad straight into ContentPlaying.
    addMapping(
        StateMapping(
            AdState.AdSeeking,
            setOf(
                AdState.AdBuffering,
                AdState.AdPaused,
                AdState.AdCompleted,
                AdState.AdError,
                AdState.AdPlaying,
                ContentState.ContentPlaying,
                AdState.AdSkipped,
                ContentState.ContentStopped,
            ),
            onEntry = { tracker.onAdSeekEnd(it.payload, sendEvent) },
        )
    )

    addMapping(
        StateMapping(
            AdState.AdPaused,
            setOf(
                AdState.AdBuffering,
                AdState.AdPlaying,
                AdState.AdSeeking,
                AdState.AdSkipped,
                AdState.AdError,
                ContentState.ContentStopped,
            ),
            onEntry = { tracker.pauseAd(sendEvent) }
        )
    )

    // No callbacks are attached, so entering or leaving AdStopped sends no event.
    addMapping(
        StateMapping(
            AdState.AdStopped,
            setOf(
                AdState.AdBuffering,
                AdState.AdPlaying,
                AdState.AdPaused,
                AdState.AdCompleted,
                AdState.AdSkipped,
                AdState.AdError,
                ContentState.ContentStopped,
            ),
        )
    )

    // A completed ad, like a skipped or failed one below, may lead to another ad through buffering
    // or playing, or close the break through AdEnded.
    addMapping(
        StateMapping(
            AdState.AdCompleted,
            setOf(
                AdState.AdBuffering,
                AdState.AdPlaying,
                AdProgress.AdEnded,
                ContentState.ContentStopped
            ),
            onEntry = { tracker.completeAd(sendEvent) }
        )
    )

    addMapping(
        StateMapping(
            AdState.AdSkipped,
            setOf(
                AdState.AdBuffering,
                AdState.AdPlaying,
                AdProgress.AdEnded,
                ContentState.ContentStopped
            ),
            onEntry = { tracker.skipAd(sendEvent) }
        )
    )

    addMapping(
        StateMapping(
            AdState.AdError,
            setOf(
                AdState.AdBuffering,
                AdState.AdPlaying,
                AdProgress.AdEnded,
                ContentState.ContentStopped
            ),
            onEntry = { tracker.onAdError(it.payload, sendEvent) }
        )
    )

    // Entry opens the ad break; the break may then fail, stop, reach an ad, or end through AdEnded
    // without playing one.
    addMapping(
        StateMapping(
            AdProgress.AdStarted,
            setOf(
                AdState.AdBuffering,
                AdState.AdPlaying,
                AdState.AdError,
                AdProgress.AdEnded,
                ContentState.ContentStopped
            ),
            onEntry = { tracker.startAdBreak(sendEvent) }
        )
    )

    // Closing the break returns to any content state except idle, requested or error, after
    // reporting the break's end.
    addMapping(
        StateMapping(
            AdProgress.AdEnded,
            setOf(
                ContentState.ContentBuffering,
                ContentState.ContentPlaying,
                ContentState.ContentPaused,
                ContentState.ContentSeeking,
                ContentState.ContentCompleted,
                ContentState.ContentStopped,
            ),
            onEntry = { tracker.endAdBreak(sendEvent) }
        )
    )
}

/**
 * Groups transitions into per-ad segments: each segment ends with a transition whose newState is
 * AdCompleted, and any trailing transitions form a last, unfinished segment. For newStates
 * [Paused, Playing, Completed, Paused] the result is [[Paused, Playing, Completed], [Paused]]; an
 * empty list gives an empty result.
 */
private fun splitIntoSegments(transitions: List<Transition>): List<List<Transition>> {
    val output = arrayListOf<List<Transition>>()
    var current = arrayListOf<Transition>()

    transitions.forEach {
        current.add(it)

        if (it.newState == AdState.AdCompleted) {
            output.add(current)
            // A new list is started rather than clearing this one, because output still holds a
            // reference to it.
            current = arrayListOf()
        }
    }

    // Skipping an empty remainder avoids adding an empty segment when the list ends with
    // AdCompleted.
    if (current.isNotEmpty()) {
        output.add(current)
    }

    return output
}

/**
 * Calculate the time that the playback machine was active while playing any ad.
 *
 * This value subtracts any time that playback was interrupted between calls for
 * [AdState.AdPlaying].
 *
 * @return The time playback position was active in milliseconds.
 */
fun StateMachine2.activeTime(): Long {
    val transitions = transitionsFrom(AdState.AdPlaying)
    // With no transitions out of AdPlaying there is nothing to sum.
    if (transitions.isEmpty()) {
        return 0L
    }

    val segments = splitIntoSegments(transitions)

    var output = 0L
    segments.forEach {
        // Within a segment, each transition adds the gap up to the next one's timestamp; the last
        // adds time up to Clock.now() only when its newState is AdPlaying. For timestamps 1000,
        // 1500 and 4000 ending in AdCompleted, the total is 500 + 2500 = 3000 ms, and the final
        // completion adds nothing.
        it.forEachIndexed { index, transition ->
            if (index != it.size - 1 || transition.newState == AdState.AdPlaying) {
                // getOrNull returns null only for the last index, which the condition above lets
                // through only when its newState is AdPlaying.
                output += (it.getOrNull(index + 1)?.timestamp ?: Clock.now()) - transition.timestamp
            }
        }
    }

    // Totals under 100 ms are reported as 0, so 80 becomes 0 while 3000 stays 3000.
    return if (output >= 100L) output else 0L
}
