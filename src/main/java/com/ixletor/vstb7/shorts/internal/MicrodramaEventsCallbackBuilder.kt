package com.ixletor.vstb7.shorts.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.shorts.model.Action
import com.ixletor.vstb7.shorts.model.MicrodramaVideo
import com.ixletor.vstb7.shorts.model.PlaybackState
import com.ixletor.vstb7.shorts.model.PlaybackStats

/**
 * A builder used to configure callbacks for the [com.ixletor.vstb7.shorts.MicroDramaView] composable.
 *
 * This builder provides a scoped DSL-like interface to register event handlers for various
 * microdrama events, such as backward/forward navigation, favorites toggling, entitlement requirements,
 * playback state change, error and other microdrama-specific actions in the overlays.
 */
public class MicrodramaEventsCallbackBuilder {

    /**
     * Called when the user presses the back button.
     */
    public var onBackButtonPressed: (() -> Unit)? = null

    /**
     * Sets Callback invoked when user navigates to the next or previous episode.
     *
     * Use this handler to update UI or analytics based on the new episode.
     *
     * ### Receives:
     * - `current`: The [MicrodramaVideo] representing the newly active episode.
     */
    public var onEpisodeChange: ((MicrodramaVideo) -> Unit)? = null

    /**
     * Sets Callback triggered when the error occurs.
     *
     * Should be set to display error messages or log diagnostics.
     *
     * ### Receives:
     * - `error`: The [Error] which caused the error occurred.
     * - `current`: The [MicrodramaVideo] representing the showing episode.
     */
    public var onError: ((Error, MicrodramaVideo) -> Unit)? = null

    /**
     * Callback triggered when the user toggles the favorite state of a video.
     *
     * ### Receives:
     * - `isFavorite`: A Boolean indicating whether the item is marked as favorite (`true`) or not (`false`).
     *
     * ### Example:
     * ```kotlin
     * onFavoriteToggle = { isFavorite ->
     *     Log.d("Microdrama", "Favorite toggled: $isFavorite")
     * }
     * ```
     *
     * > Use this callback to sync UI updates or persist favorite state to a server or local store.
     */
    public var onFavoriteToggle: ((Boolean) -> Unit)? = null

    /**
     * Sets Callback that fires when user tries to watch content requiring additional entitlement.
     *
     * Use this to trigger a purchase or subscription flow.
     *
     * ### Receives:
     * - `current`: The final [Action] that the user attempted, or null when the pager reached that page.
     */
    public var onRequireEntitlement: ((Action?) -> Unit)? = null

    /**
     * Sets Callback that fires when the player requests showing recommendations.
     *
     * ### Receives:
     * - `action`: The final [Action] that the user attempted, or null when the pager reached that page.
     */
    public var onShowRecommendation: ((Action?) -> Unit)? = null

    /**
     * Sets Callback invoked when playback state changes.
     *
     * Can be used to update UI elements or trigger additional logic (e.g., analytics, notifications).
     *
     * ### Receives:
     * - `state`: The current [PlaybackState].
     * - `stats`: The [PlaybackStats].
     * - `current`: The [MicrodramaVideo] representing the newly active episode.
     */
    public var onPlaybackStateChange: ((PlaybackState, PlaybackStats, MicrodramaVideo) -> Unit)? = null


    /**
     * Callback triggered when the user presses the share action button on the overlay.
     *
     * Invoked when the user taps the share icon in the overlay UI.
     *
     * Use this callback to implement platform-specific sharing behavior, such as opening a share sheet
     * or copying a tracking URL to the clipboard.
     */
    public var onShareButtonPressed: (() -> Unit)? = null
}
