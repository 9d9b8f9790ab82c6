/*
 * Shows short videos in a vertical pager that snaps one page at a time, and plays them through a
 * fixed pool of ExoPlayer instances. The pages come from the media URLs returned by
 * getOnlyEntitledVideosWithExtraPage, and the last page never gets a player. Each change of the
 * current page fires an episode, entitlement or recommendation callback. It also moves pool
 * players onto the pages around the new one, using two maps that mirror each other. A polling loop
 * saves the positions of playing pages, and a lifecycle observer pauses and resumes playback. Each
 * page starts, or pauses and rewinds, its own player as it enters or leaves view.
 */
package com.ixletor.vstb7.shorts.internal.compose

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerSnapDistance
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.shorts.internal.VideoOverlay
import com.ixletor.vstb7.shorts.internal.compose.viewModel.OverlayViewModel
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.util.getOnlyEntitledVideosWithExtraPage
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks
import com.ixletor.vstb7.shorts.model.MicrodramaConfig
import com.ixletor.vstb7.shorts.model.MicrodramaContentData
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Vertical pager for shorts.
 * It supports exoplayer based player initialization, reusing a pool of [playerCount] players
 * for the pages within [page] pages of the current one.
 */
@kotlin.OptIn(ExperimentalFoundationApi::class)
@Composable
fun VerticalPagerExo(
    data: MicrodramaContentData,
    page: Int = 1,
    playerCount: Int = 5,
    videoOverlay: VideoOverlay,
    config: MicrodramaConfig,
    callbacks: MicrodramaCallbacks,
    viewModel: OverlayViewModel,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Both the page count and the player assignment read this list. Its last index is treated as
    // the extra page, so with n entries only pages 0..n-2 get video.
    val onlyEntitledVideosWithExtraPage =
        data.videos.getOnlyEntitledVideosWithExtraPage().map { it.mediaUrl }
    val pagerState =
        rememberPagerState(pageCount = { onlyEntitledVideosWithExtraPage.size })
    val scope = rememberCoroutineScope()

    // This runs in an effect keyed on the page and the videos, so the matching callback fires once
    // per page change or data update.
    LaunchedEffect(pagerState.currentPage, data.videos) {
        // The index is checked against data.videos rather than the pager list, so any page at or
        // past the end of the raw video list counts as the recommendation page.
        if (pagerState.currentPage >= data.videos.size) {
            callbacks.onShowRecommendation?.invoke(null)
        } else if (data.videos[pagerState.currentPage].isEntitledToPlay) {
            callbacks.onEpisodeChange?.invoke(data.videos[pagerState.currentPage])
        } else {
            callbacks.onRequireEntitlement?.invoke(null)
        }
    }

    // Built once and shared by every page, so at most playerCount videos are prepared at any time.
    val players = remember { List(playerCount) { ExoPlayer.Builder(context).build() } }
    // playerByPage and pageByPlayer are kept as inverses. Each assignment or release below writes
    // or removes both entries together.
    val playerByPage = remember { mutableStateMapOf<Int, ExoPlayer>() }
    val pageByPlayer = remember { mutableStateMapOf<ExoPlayer, Int>() }
    // Last known playback position of each page that was playing
    val playbackPositions = remember { mutableStateMapOf<Int, Long>() }

    // Indicates whether the audio is muted for the current video. When true, all videos will be muted.
    var muted by remember { mutableStateOf(false) }

    // The lifecycle observer below is registered once per key set, so it reads the page through
    // this updated state instead of a value captured at registration.
    val currentPage by rememberUpdatedState(pagerState.currentPage)

    DisposableEffect(lifecycleOwner, pagerState) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> {
                        // Every player in the pool is paused, not only the one that is playing.
                        players.forEach { it.pause() }
                    }

                    Lifecycle.Event.ON_RESUME -> {
                        // Only the current page's player resumes; the neighbouring players stay
                        // prepared but paused.
                        playerByPage[currentPage]?.playWhenReady = true
                    }

                    else -> Unit
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Releases the whole pool when this effect leaves composition or its keys change.
            players.forEach { it.release() }
        }
    }

    // Records the position of the playing players every second
    LaunchedEffect(Unit) {
        while (isActive) {
            playerByPage.forEach { (pagePosition, player) ->
                if (player.isPlaying) {
                    // Positions are saved only while a player is actually playing, so a paused or
                    // rewound page keeps its last saved value.
                    playbackPositions[pagePosition] = player.currentPosition
                }
            }
            delay(1000L)
        }
    }

    // Assigns players to the pages within [page] of the current one and frees the others
    LaunchedEffect(pagerState.currentPage, page) {
        val centerPage = pagerState.currentPage
        // Example: page = 1 and current page 3 give the range 2..4, so pages 2, 3 and 4 hold
        // players.
        val range = (centerPage - page)..(page + centerPage)
        for (index in range) {
            // Indices outside the list, and the last (extra) index, fall to the else branch and
            // lose any player. Example: with 6 entries and current page 5, the range is 4..6 and
            // only page 4 keeps a player.
            if (index in onlyEntitledVideosWithExtraPage.indices && index + 1 != onlyEntitledVideosWithExtraPage.size) {
                // A free player is taken first. If none is free, the player whose page is farthest
                // from the centre is stopped and unmapped, so the nearest pages keep theirs.
                if (playerByPage[index] == null) {
                    // Take a free player, otherwise reuse the one farthest from the current page
                    val player = players.firstOrNull { !pageByPlayer.containsKey(it) }
                        ?: pageByPlayer.entries
                            .maxByOrNull { abs(it.value - centerPage) }
                            ?.let { (reusedPlayer, reusedPage) ->
                                reusedPlayer.stop()
                                playerByPage.remove(reusedPage)
                                pageByPlayer.remove(reusedPlayer)
                                reusedPlayer
                            }
                    // The player is null only when the pool is empty, that is, when playerCount is
                    // 0.
                    if (player != null) {
                        player.setMediaItem(MediaItem.fromUri(onlyEntitledVideosWithExtraPage[index]))
                        // The shared mute flag is applied only at the moment a player is assigned.
                        player.volume = if (muted) 0f else 1f
                        player.prepare()
                        // Only the centre page starts playing. Its neighbours are prepared so
                        // their media is already loading before the user scrolls to them.
                        player.playWhenReady = index == centerPage
                        player.seekTo(0L)
                        playerByPage[index] = player
                        pageByPlayer[player] = index
                    }
                }
            } else {
                playerByPage[index]?.let { player ->
                    player.stop()
                    playerByPage.remove(index)
                    pageByPlayer.remove(player)
                }
            }
        }
        // This second sweep stops and unmaps any player still mapped to a page outside the new
        // range, left over from an earlier centre. Filtering into a new map first avoids changing
        // pageByPlayer while iterating over it.
        pageByPlayer.filter { it.value !in range }.keys.forEach { player ->
            pageByPlayer[player]?.let { playerPage ->
                player.stop()
                playerByPage.remove(playerPage)
                pageByPlayer.remove(player)
            }
        }
    }

    // Records the position of the playing players every second
    LaunchedEffect(Unit) {
        // Repeats the same one-second position sampling as the loop above, in its own coroutine.
        while (isActive) {
            playerByPage.forEach { (pagePosition, player) ->
                if (player.isPlaying) {
                    playbackPositions[pagePosition] = player.currentPosition
                }
            }
            delay(1000L)
        }
    }

    // A fling moves at most one page, and snapping uses the same slow spring as the programmatic
    // scrolls further down.
    VerticalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxHeight(),
        pageSpacing = Padding.spacing0,
        flingBehavior = PagerDefaults.flingBehavior(
            state = pagerState,
            pagerSnapDistance = PagerSnapDistance.atMost(1),
            snapAnimationSpec = getSharedAnimationSpec(),
            highVelocityAnimationSpec = exponentialDecay(5f),
        ),
        userScrollEnabled = true,
        reverseLayout = false,
        pageNestedScrollConnection = PagerDefaults.pageNestedScrollConnection(pagerState, Orientation.Vertical),
    ) { i ->
        val player = playerByPage[i]
        // This follows the settled current page, not the live scroll offset.
        val isInView = pagerState.currentPage == i

        val playbackPosition = (playbackPositions[i] ?: 0L).coerceAtLeast(0L)
        val duration = player?.duration
        // Example: the current page at offset 0 gets 1, and a page one step away gets 1 − 0.8 =
        // 0.2. At offset 0.25, the page before the current one gets 1 − 0.75·0.8 = 0.4.
        val scale = (1f - abs(i - pagerState.currentPage + pagerState.currentPageOffsetFraction) * 0.8f)
            .coerceIn(0.2f, 1f)

        // Plays the page while it is in view, otherwise pauses it and rewinds to the start
        LaunchedEffect(isInView) {
            // Keyed only on isInView, so this reruns when the page enters or leaves view, not when
            // a different player is assigned to the page.
            if (player != null) {
                player.playWhenReady = isInView
                if (!isInView) {
                    player.pause()
                    // Rewinding on exit means a page that comes back into view starts from 0, not
                    // from its saved position.
                    player.seekTo(0L)
                }
            }
        }

        MicrodramaVideoPageExo(
            i,
            onlyEntitledVideosWithExtraPage.size,
            player,
            {
                if (player != null) {
                    // Toggles based on the actual playing state, so a player that is buffering and
                    // not yet playing is told to play.
                    player.playWhenReady = !player.isPlaying
                }
            },
            {
                // Advances only from the page currently shown, and never past the last index.
                if (i == pagerState.currentPage && i < onlyEntitledVideosWithExtraPage.size - 1) {
                    scope.launch {
                        pagerState.animateScrollToPage(i + 1, animationSpec = getSharedAnimationSpec())
                    }
                }
            },
            scale,
            videoOverlay,
            data,
            config,
            callbacks,
            viewModel,
            { targetPage: Int ->
                player?.pause()
                scope.launch {
                    // targetPage is treated as one-based: 1 scrolls to page 0. Out-of-range values
                    // are clamped into 0..pageCount−1, so 0 also lands on page 0.
                    pagerState.animateScrollToPage(
                        (targetPage - 1).coerceIn(0, pagerState.pageCount - 1),
                        animationSpec = getSharedAnimationSpec(),
                    )
                }
            },
        )
    }
}

/**
 * A damping ratio of 1 gives a critically damped spring with no overshoot, and a stiffness of 50
 * makes the page moves slow. This spec is shared by fling snapping and both scroll calls.
 */
private fun getSharedAnimationSpec(): SpringSpec<Float> =
    spring(dampingRatio = 1f, stiffness = 50f, visibilityThreshold = 0.5f)
