package com.ixletor.vstb7.shorts

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.shorts.internal.MicrodramaEventsCallbackBuilder
import com.ixletor.vstb7.shorts.internal.compose.MicrodramaViewContainer
import com.ixletor.vstb7.shorts.internal.compose.viewModel.OverlayViewModel
import com.ixletor.vstb7.shorts.internal.util.CommonUtils
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks
import com.ixletor.vstb7.shorts.model.MicrodramaConfig
import com.ixletor.vstb7.shorts.model.MicrodramaContentData

@Composable
@Suppress("unused")
public fun MicroDramaView(
    data: MicrodramaContentData,
    config: MicrodramaConfig,
    configure: MicrodramaEventsCallbackBuilder.() -> Unit = { },
) {
    // Kept across recompositions, and created again, seeded from it, when the given favorite
    // status changes.
    val overlayViewModel = remember(data.userStatus.isFavorite) { OverlayViewModel(data.userStatus.isFavorite) }

    val eventsBuilder = remember { MicrodramaEventsCallbackBuilder() }
    // Runs on every recomposition and mutates the remembered builder.
    configure(eventsBuilder)

    // The handlers are read on every composition, so values that configure assigns later reach
    // these callbacks.
    val callbacks =
        MicrodramaCallbacks(
            onEpisodeChange = eventsBuilder.onEpisodeChange,
            onFavoriteToggle = eventsBuilder.onFavoriteToggle,
            onRequireEntitlement = eventsBuilder.onRequireEntitlement,
            onShowRecommendation = eventsBuilder.onShowRecommendation,
            onError = eventsBuilder.onError,
            onPlaybackStateChange = eventsBuilder.onPlaybackStateChange,
            onBackButtonPressed = eventsBuilder.onBackButtonPressed,
            onShareButtonPressed = eventsBuilder.onShareButtonPressed,
        )

    // The Activity that the composition context is or wraps. Throws NoSuchElementException if it
    // wraps none.
    val activity = generateSequence(LocalContext.current) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>().first()
    // Reapplied on every recomposition.
    SetupImmersiveMode(activity)
    MicrodramaViewContainer(data, config, callbacks, overlayViewModel)

    // Because the key is Unit, the revert runs once, when the view leaves composition.
    DisposableEffect(Unit) {
        onDispose { RevertImmersiveMode(activity) }
    }
}

internal val logger: Logger = CommonUtils.logger
