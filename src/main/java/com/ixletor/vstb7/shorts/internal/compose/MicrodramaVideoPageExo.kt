/*
 * Renders one page of a vertical episode feed: a video page backed by a media3 player shown in a
 * PlayerView, or, on the last page, a closing screen with no video. One remembered listener object
 * is attached to each incoming player. It turns player events into Compose state (buffering,
 * error, pause and resume) and reports PLAYING, PAUSED, BUFFERING, ERROR and ENDED with
 * PlaybackStats to the host callbacks. A polling effect samples the position once a second for the
 * bottom bar. A disposable effect detaches the listener and sends the final ENDED report when the
 * player argument changes or the page leaves composition.
 */
package com.ixletor.vstb7.shorts.internal.compose

import android.annotation.SuppressLint
import android.content.Context
import android.view.SurfaceView
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ixletor.vstb7.player.internal.exo.error.convertExceptionToError
import com.ixletor.vstb7.shorts.internal.VideoOverlay
import com.ixletor.vstb7.shorts.internal.compose.atoms.bottomBarShadow
import com.ixletor.vstb7.shorts.internal.compose.components.BottomBar
import com.ixletor.vstb7.shorts.internal.compose.viewModel.OverlayViewModel
import com.ixletor.vstb7.shorts.internal.model.ImageMetadata
import com.ixletor.vstb7.shorts.internal.model.ImageProvider
import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.logger
import com.ixletor.vstb7.shorts.model.Action
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks
import com.ixletor.vstb7.shorts.model.MicrodramaConfig
import com.ixletor.vstb7.shorts.model.MicrodramaContentData
import com.ixletor.vstb7.shorts.model.MicrodramaMetadata
import com.ixletor.vstb7.shorts.model.MicrodramaUserStatus
import com.ixletor.vstb7.shorts.model.PlaybackState
import com.ixletor.vstb7.shorts.model.PlaybackStats
import com.ixletor.vstb7.util.getApplicationContext
import com.ixletor.vstb7.util.hexString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Alpha of the strip drawn over the bottom area on the subscription end page.
 */
private const val ALPHA_DISABLED_BAR = 0.8f
/**
 * Used here only as the progress polling interval; the seconds conversions in PlaybackStats divide
 * by a literal 1000.
 */
const val MILLIS_IN_SECOND = 1000
/**
 * Z order of the layers: content 0, overlay 1.5, bottom bar 2, disabled strip 3, so the strip
 * covers the bar.
 */
private const val Z_INDEX_BOTTOM_BAR = 2.0f
private const val Z_INDEX_DISABLED_BAR = 3.0f
private const val Z_INDEX_OVERLAY = 1.5f
/**
 * Height of the strip that covers the bottom bar when the overlay is hidden.
 */
private val BOTTOM_BAR_DISABLED_HEIGHT = 90.dp

/**
 * Composable function that renders a single page in the Microdrama video playback experience using ExoPlayer.
 * Displays appropriate UI based on whether the page contains video content or a non-video end page,
 * including overlays, control bars, and playback status feedback.
 *
 * @param pageIndex Zero-based index of the current page in the visible scroll sequence.
 * @param totalPages Total number of logical pages (including the end screen).
 * @param player Instance of [ExoPlayer] used for this video page, or null.
 * @param onPlayPauseClick Callback invoked when the user toggles play/pause state.
 * @param onVideoComplete Callback triggered when the current video finishes playback.
 * @param progress Alpha applied to the whole page; defaults to 1.0 (fully opaque).
 * @param videoOverlay Overlay module responsible for rendering additional video UI controls.
 * @param data Microdrama content data model containing metadata, videos, and user status for display.
 * @param config Microdrama configuration passed to the overlay.
 * @param callbacks Host provided callback set (navigation, entitlement, playback state reporting, etc.).
 * @param viewModel View model holding the overlay state (favorite, mute).
 * @param onEpisodeSelected Callback fired when a user selects an episode.
 */
@Composable
@SuppressLint("UnsafeOptInUsageError")
fun MicrodramaVideoPageExo(
    // UI Components
    pageIndex: Int,
    totalPages: Int,
    player: ExoPlayer?,
    onPlayPauseClick: () -> Unit,
    onVideoComplete: () -> Unit,
    progress: Float = 1.0f, // Default fully opaque
    videoOverlay: VideoOverlay,

    // Data
    data: MicrodramaContentData,

    // Configuration
    config: MicrodramaConfig,

    // Callbacks
    callbacks: MicrodramaCallbacks,

    // View Model
    viewModel: OverlayViewModel,

    // Additional Callbacks
    onEpisodeSelected: (Int) -> Unit
) {
    var isBuffering by remember { mutableStateOf(false) }
    // Mirrors STATE_BUFFERING on every state change and is combined with the started flag to drive
    // the overlay's loading indicator.
    var playerBuffering by remember { mutableStateOf(false) }
    // Turns true on the first isPlaying=true or on an error and is never reset here, so until then
    // the overlay is told it is loading.
    var isPlayerIsStartedPlayingOrError by remember { mutableStateOf(false) }

    // Players that currently have the listener attached
    val attachedPlayers = remember { mutableSetOf<ExoPlayer>() }
    // Main-dispatcher scope used only to apply volume changes to the player.
    val adaptedPlayerScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // The player the listener is attached to. It is set only by the attach effect and read by the
    // listener, the polling loop, the overlay and the bottom bar. It stays null until a non-null
    // player arrives.
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    // Position in milliseconds as a float, refreshed at most once a second and only while playing,
    // so it holds still during a pause.
    var currentProgress by remember { mutableStateOf(0f) }
    // Set when playWhenReady turns false in READY or BUFFERING, cleared when playback starts
    // again; passed to the overlay.
    var isPlaybackPaused by remember { mutableStateOf(false) }
    // One-shot flag raised when playback restarts after a pause; the overlay's gated lambda
    // consumes and clears it.
    var isPlaybackResumed by remember { mutableStateOf(false) }
    // Written during composition from the page type and decides whether the bottom bar is drawn.
    var isControlsVisible by remember { mutableStateOf(true) }
    var isErrorPlaying by remember { mutableStateOf(false) }
    // Hex form of the converted error code; empty when there is no error.
    var errorCode by remember { mutableStateOf("") }
    // False only on the subscription end page, which then gets the disabled strip; also passed to
    // the bottom bar.
    var isOverlayVisible by remember { mutableStateOf(true) }


    // Keyed on the player value, so a new player cancels and restarts the loop. With no player the
    // loop body never runs. Example: at position 12,345 ms the bar gets 12345f, and the next
    // sample comes about a second later.
    LaunchedEffect(exoPlayer.value) { // Restart when the player changes
        while (exoPlayer.value != null) { // Break loop when exoPlayer is null
            if (exoPlayer.value?.isPlaying == true) {
                currentProgress = exoPlayer.value?.currentPosition?.toFloat() ?: 0f
            }
            delay(MILLIS_IN_SECOND.toLong()) // Update progress every second
        }
    }


    // Remembered without keys, so the same instance can be removed in onDispose and reused for
    // later players. Its counters keep accumulating across every player attached during this
    // composition.
    val listener = remember {
        object : Player.Listener {
            /**
             * Epoch seconds taken when the listener is created, not when playback first starts;
             * reported as playbackStartedTimeSec in every event.
             */
            var playbackStartTime: Long = System.currentTimeMillis() / 1000
            /**
             * Sum of closed playing intervals; an open interval counts only once it is closed.
             * Example: playing from 10:00:00.000 to 10:00:07.500 adds 7,500 ms, reported as 7 s by
             * integer division.
             */
            var watchedDurationMs: Long = 0L
            /**
             * Start of the current playing interval, or null when not playing.
             */
            private var lastPlaybackStartTimeMs: Long? = null

            /**
             * Marks the error and sets the started flag so the overlay leaves its loading state
             * and shows the error UI. It then reports onError and an ERROR PlaybackStats for the
             * same video. Like the other reports, it assumes pageIndex is a valid index into
             * data.videos.
             */
            override fun onPlayerError(error: PlaybackException) {
                isErrorPlaying = true
                isPlayerIsStartedPlayingOrError = true //Show overlay
                val milloraErrorObj =
                    convertExceptionToError(error, getApplicationContext(), false)
                errorCode = milloraErrorObj.getErrorCode().hexString()


                callbacks.onError?.invoke(milloraErrorObj, data.videos[pageIndex])
                exoPlayer?.value?.let {
                    callbacks.onPlaybackStateChange?.invoke(
                        PlaybackState.ERROR,
                        PlaybackStats(
                            contentDurationSec = it.contentDuration / 1000,
                            watchedDurationSec = watchedDurationMs / 1000,
                            playbackStartedTimeSec = playbackStartTime,
                            currentPositionSec = it.currentPosition / 1000
                        ),
                        data.videos[pageIndex]
                    )
                }
            }

            /**
             * Opens a watch interval when playing starts and closes it when playing stops, adding
             * the elapsed wall-clock time to watchedDurationMs.
             */
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                val currentTime = System.currentTimeMillis()
                if (isPlaying) {
                    // Mark as resumed if we were previously paused
                    if (isPlaybackPaused) {
                        // Set only when a pause was recorded first, so the initial start does not
                        // count as a resume.
                        isPlaybackResumed = true
                    }
                    isPlaybackPaused = false

                    // Without an attached player this returns before reporting PLAYING or opening
                    // an interval.
                    exoPlayer.value ?: return
                    isPlayerIsStartedPlayingOrError = true
                    callbacks.onPlaybackStateChange?.invoke(
                        PlaybackState.PLAYING,
                        PlaybackStats(
                            contentDurationSec = exoPlayer.value!!.contentDuration / 1000,
                            watchedDurationSec = watchedDurationMs / 1000,
                            playbackStartedTimeSec = playbackStartTime,
                            currentPositionSec = exoPlayer.value!!.currentPosition / 1000
                        ),
                        data.videos[pageIndex]
                    )
                    // Keeps the earliest start if playing is reported twice without a stop, so the
                    // interval is not shortened.
                    if (lastPlaybackStartTimeMs == null) {
                        lastPlaybackStartTimeMs = currentTime
                    }
                } else {
                    // Closing the interval on stop; the next start opens a new one.
                    lastPlaybackStartTimeMs?.let { startTime ->
                        watchedDurationMs += (currentTime - startTime)
                        lastPlaybackStartTimeMs = null
                    }
                }
            }

            /**
             * PAUSED is reported only when playWhenReady turns false while READY or BUFFERING; a
             * change while IDLE or ENDED sends nothing. The watch interval is closed by
             * onIsPlayingChanged, not here.
             */
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                exoPlayer.value?.let { player ->
                    // Only send pause if the player was actually playing before
                    if (!playWhenReady && (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING)) {
                        isPlaybackPaused = true
                        callbacks.onPlaybackStateChange?.invoke(
                            PlaybackState.PAUSED,
                            PlaybackStats(
                                contentDurationSec = player.contentDuration / 1000,
                                watchedDurationSec = watchedDurationMs / 1000,
                                playbackStartedTimeSec = playbackStartTime,
                                currentPositionSec = player.currentPosition / 1000
                            ),
                            data.videos[pageIndex]
                        )
                    }
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Recomputed on every state change, so leaving BUFFERING clears the loading flag.
                playerBuffering = playbackState == Player.STATE_BUFFERING
                when (playbackState) {
                    // ENDED and IDLE close any open interval even if no isPlaying change has
                    // arrived. Only ENDED calls onVideoComplete.
                    Player.STATE_ENDED, Player.STATE_IDLE -> {
                        lastPlaybackStartTimeMs?.let { startTime ->
                            val currentTime = System.currentTimeMillis()
                            watchedDurationMs += (currentTime - startTime)
                            lastPlaybackStartTimeMs = null
                        }
                        if (playbackState == Player.STATE_ENDED) {
                            onVideoComplete()
                        }
                    }
                }

                // BUFFERING is reported to the host with current stats; other states are reported
                // through the other callbacks.
                if (playbackState == Player.STATE_BUFFERING) {
                    exoPlayer?.value?.let {
                        callbacks.onPlaybackStateChange?.invoke(
                            PlaybackState.BUFFERING,
                            PlaybackStats(
                                contentDurationSec = it.contentDuration / 1000,
                                watchedDurationSec = watchedDurationMs / 1000,
                                playbackStartedTimeSec = playbackStartTime,
                                currentPositionSec = it.currentPosition / 1000
                            ),
                            data.videos[pageIndex]
                        )
                    }
                }
            }
        }
    }

    // Attach the listener once per player
    LaunchedEffect(player) {
        // The set guards against attaching the listener twice to the same player; a null player
        // leaves the previous exoPlayer value in place.
        if (player != null && !attachedPlayers.contains(player)) {
            exoPlayer.value = player
            player.addListener(listener)
            attachedPlayers.add(player)
        }
    }

    // Cleanup of the player listener
    DisposableEffect(player) {
        // Runs for the previous player when the player argument changes or the page leaves
        // composition. The set check makes the ENDED report fire once per attached player.
        onDispose {
            // end event should be handled only once for a specific player reference
            if (player != null && attachedPlayers.contains(player)) {
                player.removeListener(listener)
                attachedPlayers.remove(player)
                logger.debug { "DisposableEffect $pageIndex " }
                // Close any interval still open, since no pause or end event arrives after removal.
                listener.onIsPlayingChanged(false)
                //send ended only if any progression has been recorded.
                if (listener.watchedDurationMs != 0L) {
                    // The position comes from the last polled sample rather than the player, so it
                    // can lag by up to a second; for example, a sample of 12,900 ms gives 12.
                    callbacks.onPlaybackStateChange?.invoke(
                        PlaybackState.ENDED,
                        PlaybackStats(
                            contentDurationSec = player.contentDuration / 1000,
                            watchedDurationSec = listener.watchedDurationMs / 1000,
                            playbackStartedTimeSec = listener.playbackStartTime,
                            currentPositionSec = currentProgress.toLong() / 1000
                        ),
                        data.videos[pageIndex]
                    )
                }
            }
        }
    }

    // Holds the view recorded by the AndroidView update block. The player is bound by the effect
    // below whenever the player argument changes.
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    LaunchedEffect(player) {
        playerView.value?.player = player
    }

    // Main layout container
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(progress)
    ) {
        val overlayUiState by viewModel.overlayState
        // Remembered so the overlay and bottom bar get a stable instance. Favorite and mute go to
        // the view model, and mute also sets the player's volume right away.
        val overlayUiStateCallbacks = remember {
            object : OverlayUiStateCallbacks {
                override fun onFavoriteChanged(newValue: Boolean) {
                    viewModel.updateFavorite(newValue)
                }

                override fun onMuteChanged(newValue: Boolean) {
                    viewModel.updateMuted(newValue)
                    exoPlayer.value?.let { player ->
                        adaptedPlayerScope.launch {
                            // Muted maps to volume 0, unmuted to full volume 1.
                            player.volume = if (newValue) 0f else 1f
                        }
                    }
                }
            }
        }

        // Content layer with bottom shadow
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = Padding.paddingBottomBar)
                .bottomBarShadow(Color.background_1.copy(alpha = 0.6f))
                .zIndex(0f)
        ) {
            logger.debug { "pageIndex:${pageIndex}  totalPages:${totalPages} videos.size:${data.videos.size} " }

            // Render different content based on page type
            if (pageIndex + 1 != totalPages) { // Regular video page
                // The factory builds the view once; update only records it so the player effect
                // can bind to it.
                AndroidView(
                    factory = { context -> createPlayerView(context) },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        playerView.value = view
                    }
                )
                // Set during composition: video pages always show both the bottom bar and the
                // overlay.
                isControlsVisible = true
                isOverlayVisible = true //Show Overlay
            } else {
                // Chooses the end page by video count. With 6 videos and totalPages 6 it shows the
                // subscription page with back and an EXPLORE_PLANS entitlement request. With 5
                // videos and totalPages 6 it shows the recommendation page.
                if (data.videos.size >= totalPages) {//Non Video Page for Microdrama->Subscription->Access
                    NonVideoPage(
                        data,
                        onBackClicked = { callbacks.onBackButtonPressed?.invoke() },
                        onExploreMoreClicked = {
                            callbacks.onRequireEntitlement?.invoke(Action.EXPLORE_PLANS)
                        },
                        bodyText = "You need to subscribe to any microdrama access to unlock all episodes.",
                        buttonText = "EXPLORE OPTIONS"
                    )
                    isControlsVisible = true
                    isOverlayVisible = false
                } else { //Non Video Page suggesting other titles
                    NonVideoPage(
                        data,
                        onBackClicked = null,
                        onExploreMoreClicked = {
                            callbacks.onShowRecommendation?.invoke(Action.EXPLORE_MORE)
                        },
                        bodyText = "Explore more big stories, big emotions in Micro.",
                        buttonText = "CHECK OTHER TITLES"
                    )
                    // The recommendation page hides the bottom bar and leaves isOverlayVisible as
                    // it was, so no disabled strip is drawn unless the flag was already false.
                    isControlsVisible = false
                }
            }
        }

        // Disabled bottom bar when the overlay is hidden
        if (!isOverlayVisible) {
            // Drawn above the bottom bar at 80% background alpha, dimming it on the subscription
            // page.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(BOTTOM_BAR_DISABLED_HEIGHT)
                    .background(Color.background_1.copy(alpha = ALPHA_DISABLED_BAR))
                    .zIndex(Z_INDEX_DISABLED_BAR)
                    .align(Alignment.BottomCenter)
            )
        }
        // Same test as the content layer, so the overlay appears only on video pages.
        if (pageIndex + 1 != totalPages) {
            // Overlay UI layer
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = Padding.paddingBottomBar)
                    .zIndex(Z_INDEX_OVERLAY)
            ) {
                // Apply Mute/Unmute
                exoPlayer.value?.let { player ->
                    adaptedPlayerScope.launch {
                        // Reapplied from the view model state whenever this block recomposes, so a
                        // newly attached player picks up the current mute setting.
                        player.volume =
                            if (overlayUiState.value.isMuted) 0f else 1f //Player.VOLUME_OFF:0f  Player.VOLUME_MAX:1f
                    }
                }
                // Receives the 1-based page number as stateFlags and a loading flag that is true
                // before the first play or error and during buffering.
                videoOverlay.CreateOverlay(
                    stateFlags = pageIndex + 1,
                    data.metadata,
                    data.userStatus,
                    config,
                    isPlaybackPaused,
                    { logic ->
                        // Run the given logic only after a resume from pause
                        if (isPlaybackResumed) {
                            // The logic runs only right after a resume, and the flag is cleared
                            // either way, so the next call without a new resume does nothing.
                            logic()
                        }
                        isPlaybackResumed = false
                    },
                    onPlayPauseToggle = {
                        onPlayPauseClick()
                    },
                    callbacks = callbacks,
                    overlayUiState.value,
                    overlayUiStateCallbacks,
                    !isPlayerIsStartedPlayingOrError || playerBuffering,
                    hasError = isErrorPlaying,
                    onRetryClick = {
                        exoPlayer?.value?.let { player ->
                            player.seekTo(0)
                            // An errored media3 player drops to IDLE, so it must be prepared again
                            // before playWhenReady can restart it from position 0.
                            player.prepare()
                            player.playWhenReady = true
                        }
                        isErrorPlaying = false
                        errorCode = ""
                    },
                    errorCode = errorCode
                )
            }
        }

        // Show bottom bar when controls are visible
        if (isControlsVisible) {
            // Gets the content duration in milliseconds as a string ("0" with no player), a
            // 1-based page number and the polled progress.
            BottomBar(
                videoDuration = exoPlayer.value?.contentDuration?.toString() ?: "0",
                currentPage = pageIndex + 1,
                currentProgress = currentProgress,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = Padding.spacing16)
                    .zIndex(Z_INDEX_BOTTOM_BAR),
                data = data,
                player = exoPlayer?.value,
                callbacks = callbacks,
                onEpisodeSelected = onEpisodeSelected,
                overlayUiState = overlayUiState.value,
                overlayUiStateCallbacks,
                isOverlayVisible,
            )
        }
    }
}

/**
 * Creates and configures a PlayerView for displaying video content.
 */
@UnstableApi
private fun createPlayerView(context: Context): PlayerView {
    // Builds a control-less view so the overlay and bottom bar supply the controls.
    return PlayerView(context).apply {
        (videoSurfaceView as? SurfaceView)?.setSecure(true)
        // Keeps the display awake while this view is shown.
        keepScreenOn = true
        useController = false
        // The built-in spinner is hidden because the overlay shows its own loading state.
        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        // Height fills the view and the width follows the video's aspect ratio.
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}

/**
 * Previews page 1 of 5 with no videos and no player, so the video-page branch renders with an
 * empty player view.
 */
@Preview
@Composable
fun MicrodramaVideoPageExoPreview() {
    val videoOverlay = MicrodramaOverlay()
    val testData = MicrodramaContentData(
        videos = listOf(),
        metadata = MicrodramaMetadata(
            id = "1",
            title = "",
            description = "This is a sample non-video content description.",
            totalEpisodes = 5,
            imageMetadata = ImageMetadata(
                "",
                "",
                ImageProvider.QUICKPLAY
            ),
        ),
        userStatus = MicrodramaUserStatus(isFavorite = false)
    )

    val config = MicrodramaConfig()
    val callbacks = MicrodramaCallbacks()
    // Starts with favorite set, so the overlay preview shows the favorited state.
    val viewModel = OverlayViewModel(isFavorite = true)
    MicrodramaVideoPageExo(
        pageIndex = 0,
        totalPages = 5,
        player = null,
        onPlayPauseClick = {},
        onVideoComplete = {},
        progress = 1f,
        videoOverlay = videoOverlay,
        data = testData,
        config = config,
        callbacks = callbacks,
        viewModel = viewModel,
        onEpisodeSelected = {}
    )
}
