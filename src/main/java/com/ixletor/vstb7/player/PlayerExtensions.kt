/*
 * Extension functions place a player's rendering view, plus any ad views owned by an
 * AdComposedPlayer, into a caller's ViewGroup and remove them again, and read the DASH
 * availability start time. Attaching first detaches from the current parent, then inserts the
 * player view at index 0 and ad views after it. A failing addView aborts the player with playback
 * error 539 and is logged rather than rethrown. Ad views are found only when the player is a
 * ComposablePlayer whose composedPlayer is an AdComposedPlayer.
 */
package com.ixletor.vstb7.player

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.media3.exoplayer.ExoPlayer

import androidx.media3.exoplayer.dash.manifest.DashManifest

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.ad.AdComposedPlayer

const val PLAYER_EXTENSION_TAG = "PLAYER_EXTENSION_ADAPTER"
/**
 * Created on first use, so no logger is built unless one of these functions logs.
 */
val defaultLogger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(PLAYER_EXTENSION_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

/**
 * Returns null when either type check fails, which callers treat as having no ad views.
 */
private fun retrieveAdRenderingViews(player: Player): List<FrameLayout>? {
    return if (player is ComposablePlayer) {
        val adComposedPlayer = player.composedPlayer
        if (adComposedPlayer is AdComposedPlayer) {
            adComposedPlayer.adPlayerViews
        } else {
            null
        }
    } else {
        null
    }
}

private fun attachAdRenderingViews(
    adRenderingViews: List<FrameLayout>,
    viewContainer: ViewGroup,
    rendererLayoutParams: ViewGroup.LayoutParams?,
    player: Player,
)  {
    defaultLogger.trace { "Ad view attach view for container $viewContainer" }
    // Incremented before each add, so with the player view at index 0 the first ad view lands at 1
    // and the second at 2.
    var i = 0
    for (view in adRenderingViews) {
        i++
        val parent = view.parent
        val parentViewGroup = if (parent is ViewGroup) parent else null
        // A view that still has a parent makes addView throw, so it is removed from its old parent
        // first.
        parentViewGroup?.removeView(view)
        try {
            if (rendererLayoutParams == null) {
                viewContainer.addView(view, i)
            } else {
                viewContainer.addView(view, i, rendererLayoutParams)
            }
        } catch (e: Exception) {
            // After aborting, the loop carries on with the remaining ad views.
            player.abort(
                playbackError(
                    539,
                    "Error occurred while attaching the ad rendering view. $e",e
                )
            )
            defaultLogger.error { "Failed to add ad view: $view to viewContainer: $viewContainer due to: $e" }
        }
    }
}

/**
 * Attach view to the[viewContainer].
 * Important take care is to be taken if same view is passed to multiple clients.
 */
fun Player.attachRendererView(
    viewContainer: ViewGroup,
    rendererLayoutParams: ViewGroup.LayoutParams?
) {
    val adRenderingViews = retrieveAdRenderingViews(this)
    // Without a player view nothing is attached, including ad views.
    val playerView = this.playerView ?: return

    defaultLogger.trace { "Player view attach request for container $viewContainer" }

    // Clears the player view and its ad views from any previous container so the addView below
    // does not fail on an existing parent.
    detachPlayerViewFromCurrentParent()
    try {
        if (rendererLayoutParams == null) {
            viewContainer.addView(playerView, 0);
        } else {
            viewContainer.addView(playerView, 0, rendererLayoutParams);
        }
    } catch (e: Exception) {
        this.abort(
            playbackError(
                539,
                "Error occurred while attaching the rendering View. $e",e
            )
        )
        defaultLogger.error { "Failed to add view: $playerView to parent: $viewContainer due to error: $e" }
    }


    defaultLogger.trace { "Player view attached for container $viewContainer" }

    adRenderingViews?.let { views ->
        attachAdRenderingViews(views, viewContainer, rendererLayoutParams, this)
    }
    (playerView.layoutParams as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER

}

/**
 * Removes view from parent.
 */
fun Player.detachPlayerViewFromCurrentParent() {
    val playerView = this.playerView ?: return
    defaultLogger.trace { "Player view detachPlayerViewFromCurrentParent request for container ${playerView.parent}" }
    val adRenderingViews = retrieveAdRenderingViews(this)
    // Ad views are removed only from the player view's current parent, the container they were
    // attached to alongside it.
    adRenderingViews?.forEach { view ->
        val parent = playerView.parent
        val parentViewGroup = if (parent is ViewGroup) parent else null
        parentViewGroup?.removeView(view)
    }
    val parent = playerView.parent
    val parentViewGroup = if (parent is ViewGroup) parent else null
    parentViewGroup?.removeView(this.playerView)
}

/**
 * Detaches rendering view to the[viewContainer].
 */
fun Player.detachRendererView(viewContainer: ViewGroup) {
    val playerView = this.playerView ?: return
    defaultLogger.trace { "Player view detachRendererView for container $viewContainer" }
    defaultLogger.trace { "Player view detachRendererView for container ${playerView.parent}" }
    // Does nothing unless the player view is a direct child of this exact container.
    if (playerView.parent == viewContainer) {
        val adRenderingViews = retrieveAdRenderingViews(this)
        adRenderingViews?.forEach { view ->
            val parent = playerView.parent
            val parentViewGroup = if (parent is ViewGroup) parent else null
            parentViewGroup?.removeView(view)
        }
        val parent = playerView.parent
        val parentViewGroup = if (parent is ViewGroup) parent else null
        parentViewGroup?.removeView(this.playerView)
    }
}



/**
 * Provides epoch start time of dash DVR window.
 *
 * @return epoch start time in millisecond.
 */
val Player.dashStreamAvailabilityStartTimeMs: Long?
    get() {
        // Null when rawPlayer is not an ExoPlayer or its current manifest is not a DashManifest.
        val start = ((rawPlayer as? ExoPlayer)?.currentManifest as? DashManifest)?.availabilityStartTimeMs
        // A null start differs from TIME_UNSET and is returned as null; only an unset time is
        // turned into null here.
        return if (start != androidx.media3.common.C.TIME_UNSET) {
            start
        } else {
            null
        }
    }
