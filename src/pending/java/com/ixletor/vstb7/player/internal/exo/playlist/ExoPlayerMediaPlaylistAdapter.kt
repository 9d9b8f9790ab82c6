package com.ixletor.vstb7.player.internal.exo.playlist

import android.content.Context
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.RenderersFactory
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import o5.d0_2
import q6.d1_2
import t6.j_2
import t6.v_2
import t6.w_2
import v6.h0_2
import w6.d_2
import java.util.concurrent.TimeUnit

const val EXO_PLAYLIST_ADAPTER_TAG: String = "EXO_PLAYLIST_ADAPTER"
/**
 * Created on first use, so the platform factory is not touched until something logs.
 */
val defaultPlaylistAdapterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(EXO_PLAYLIST_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

/** Used for hooking up and exposing the internal ExoPlayer's media playlist management APIs. */
internal class ExoPlayerMediaPlaylistAdapter(
    val appContext: Context,
    val mediaPlaylistItems: List<MediaPlaylistItem>? = null,
    val preloadConfiguration: PlaylistPreloadConfiguration? = null,
) : MediaPlaylistControllable {

    /**
     * The listener only logs. An empty a falls back to b?.a, which logs null when b is null.
     */
    private val preloadManagerListener =
        object : w_2 {
            override fun onCompleted(mediaItem: d0_2) {
                if (mediaItem.a.isNotEmpty()) {
                    defaultPlaylistAdapterLogger.trace {
                        "Media item with ID: ${mediaItem.a} has completed preloading"
                    }
                } else {
                    defaultPlaylistAdapterLogger.trace {
                        "Media item with ID: ${mediaItem.b?.a} has completed preloading"
                    }
                }
            }

            override fun onError(exception: v_2) {
                defaultPlaylistAdapterLogger.trace {
                    "Media item preloading exception occurred: ${exception.message}"
                }
            }
        }

    private var exoPlayerAdapter: ExoPlayerAdapter? = null
    private var preloadManager: j_2? = null
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null

    private suspend fun enableIMAAdsHandling(
        exoPlayerAdapter: ExoPlayerAdapter,
        mediaPlaylistItemsWithAds: List<MediaPlaylistItem>
    ) {
        // mapNotNull drops items whose adsConfiguration has no adRequest, so a position in this
        // list need not match the item's playlist index.
        val playlistAdRequests = mediaPlaylistItemsWithAds.mapNotNull { it.adsConfiguration?.adRequest }

        exoPlayerIMAAdapter =
            ExoPlayerIMAAdapter(exoPlayerAdapter).apply {
                setPlaylistAdsContext(playlistAdRequests)
            }
    }

    internal fun buildExoPlayer(
        bandwidthMeter: d_2,
        loadControl: LoadControl,
        mediaSourceFactory: q6.d0_2.a_2,
        renderersFactory: RenderersFactory,
        trackSelector: h0_2,
        exoPlayerBuilder: ExoPlayer.Builder,
    ): ExoPlayer? {
        // Returns null when no preloadConfiguration was given.
        return preloadConfiguration?.let { config ->
            val preloadManagerBuilder = j_2.b_2(appContext, PlaylistPreloadMapper(config))
            preloadManagerBuilder.x(loadControl)
            preloadManagerBuilder.y(mediaSourceFactory)
            preloadManagerBuilder.z(renderersFactory)
            preloadManagerBuilder.w(bandwidthMeter)
            preloadManagerBuilder.A { trackSelector }
            preloadManager = preloadManagerBuilder.n()

            preloadManager?.i(preloadManagerListener)

            // Register every playlist item with the preload manager at its playlist index
            mediaPlaylistItems?.let { mediaItems ->
                mediaItems.forEachIndexed { index, item ->
                    preloadManager?.g(item.toMediaItem(), index)
                }

                // These follow the loop so they run only after every item has been passed in.
                // setCurrentPlayingIndex makes the same pair of calls.
                preloadManager?.m()
                preloadManager?.N(config.currentPlayingIndex)
            }

            preloadManagerBuilder.o(exoPlayerBuilder)
        }
    }

    /**
     * The event is only sent after setPlayerContext has stored an adapter with a listener; before
     * that, transitions are dropped.
     */
    internal fun handleMediaItemTransition(
        mediaItem: d0_2?,
        reason: Int,
    ) {
        // A null item produces no event.
        if (mediaItem == null) return

        val mediaPlaylistItem = mediaItem.toMediaPlaylistItem()
        val playlistItemTransitionTrigger = reason.mediaPlaylistItemTransitionTrigger
        val mediaPlaylistItemTransitionInfo =
            MediaPlaylistItemTransitionInfo(
                currentMediaPlaylistItem = mediaPlaylistItem,
                transitionTrigger = playlistItemTransitionTrigger
            )

        // 211: media playlist item transition event
        exoPlayerAdapter?.listener?.onAuxiliaryEvent(
            211,
            mediaPlaylistItemTransitionInfo
        )
    }

    internal suspend fun setPlayerContext(exoPlayerAdapter: ExoPlayerAdapter) {
        this.exoPlayerAdapter = exoPlayerAdapter
        mediaPlaylistItems?.let { samplePlaylistItems ->
            val playlistItemsWithAds = samplePlaylistItems.filter { it.adsConfiguration != null }
            if (playlistItemsWithAds.isNotEmpty()) {
                // Ad handling is set up before the items reach the player on line 129.
                enableIMAAdsHandling(exoPlayerAdapter, playlistItemsWithAds)
            }

            this.exoPlayerAdapter?.exoPlayer?.z0(samplePlaylistItems.toMediaItems())
        }

        // The playlist configuration is in milliseconds while PreloadConfiguration takes
        // microseconds, so 5000 ms becomes 5,000,000.
        preloadConfiguration?.let { config ->
            this.exoPlayerAdapter?.exoPlayer?.preloadConfiguration =
                ExoPlayer.PreloadConfiguration(
                    TimeUnit.MILLISECONDS.toMicros(config.preloadingDurationMs)
                )
        }
    }

    internal fun dispose() {
        preloadManager?.A()
    }

    /* -----------------------
     * MediaPlaylistControllable
     * -----------------------
     */

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        val mediaItem = mediaPlaylistItem.toMediaItem()
        // The index comes from the constructor list, not the player's current count. With 3 items,
        // lastIndex 2 becomes 3. With 1 item it stays 0, with an empty list it stays -1, and with
        // a null list it is 0.
        var targetIndex = mediaPlaylistItems?.lastIndex ?: 0
        if (targetIndex > 0) targetIndex++
        preloadManager?.g(mediaItem, targetIndex)

        exoPlayerAdapter?.exoPlayer?.u(mediaItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        val mediaItem = mediaPlaylistItem.toMediaItem()
        preloadManager?.g(mediaItem, index)

        exoPlayerAdapter?.exoPlayer?.H(index, mediaItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        val mediaItems = mediaPlaylistItems.toMediaItems()
        // Indexes count from 0 within the given list, whatever the player already holds.
        for ((index, item) in mediaItems.withIndex()) {
            preloadManager?.g(item, index)
        }

        exoPlayerAdapter?.exoPlayer?.z0(mediaItems)
    }

    override fun addMediaPlaylistItemsAt(
        index: Int,
        mediaPlaylistItems: List<MediaPlaylistItem>
    ) {
        val mediaItems = mediaPlaylistItems.toMediaItems()
        for ((itemIndex, item) in mediaItems.withIndex()) {
            // Indexes are offset by the insert position, so two items inserted at 3 are passed as
            // 3 and 4.
            preloadManager?.g(item, itemIndex + index)
        }

        exoPlayerAdapter?.exoPlayer?.r0(index, mediaItems)
    }

    override fun clearMediaPlaylist() {
        preloadManager?.E()

        exoPlayerAdapter?.exoPlayer?.q()
    }

    /**
     * Returns null only when no player is attached; an attached player with no items yields an
     * empty list.
     */
    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? {
        val mediaPlayer = exoPlayerAdapter?.exoPlayer
        val mediaItems = mutableListOf<d0_2>()
        mediaPlayer?.run {
            val mediaItemCount = L0()
            for (index in 0 until mediaItemCount) {
                val mediaItem = Y0(index)
                mediaItems.add(mediaItem)
            }

            return mediaItems.toMediaPlaylistItems()
        }

        return null
    }

    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? {
        val currentMediaItem = exoPlayerAdapter?.exoPlayer?.j()
        val mediaPlaylistItem = currentMediaItem?.toMediaPlaylistItem()

        return mediaPlaylistItem
    }

    /**
     * The index and count getters return -1 when no player is attached, so callers can tell that
     * apart from an empty playlist.
     */
    override fun getCurrentMediaPlaylistItemIndex(): Int {
        return exoPlayerAdapter?.exoPlayer?.v0() ?: -1
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        val mediaItem = exoPlayerAdapter?.exoPlayer?.Y0(index)
        val mediaPlaylistItem = mediaItem?.toMediaPlaylistItem()

        return mediaPlaylistItem
    }

    override fun getMediaPlaylistItemCount(): Int {
        return exoPlayerAdapter?.exoPlayer?.L0() ?: -1
    }

    override fun getNextMediaPlaylistItemIndex(): Int {
        return exoPlayerAdapter?.exoPlayer?.N() ?: -1
    }

    override fun getPreviousMediaPlaylistItemIndex(): Int {
        return exoPlayerAdapter?.exoPlayer?.t() ?: -1
    }

    override fun hasNextMediaPlaylistItem(): Boolean {
        return exoPlayerAdapter?.exoPlayer?.L() ?: false
    }

    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return exoPlayerAdapter?.exoPlayer?.k0() ?: false
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        // The item is read before the move, because afterwards currentIndex refers to a different
        // entry.
        exoPlayerAdapter?.exoPlayer?.Y0(currentIndex)?.let { mediaItem ->
            preloadManager?.g(mediaItem, newIndex)
        }

        exoPlayerAdapter?.exoPlayer?.x0(currentIndex, newIndex)
    }

    override fun removeMediaPlaylistItem(index: Int) {
        // The item is looked up before the player removes it; after removal the index points at
        // the next item or is out of range.
        exoPlayerAdapter?.exoPlayer?.Y0(index)?.let { mediaItem ->
            preloadManager?.D(mediaItem)
        }

        exoPlayerAdapter?.exoPlayer?.C(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        // toIndex is exclusive, so 2 to 5 visits indexes 2, 3 and 4, matching the range passed to
        // the player.
        for (index in fromIndex until toIndex) {
            // This runs before the range is removed from the player, so each index still refers to
            // the item being dropped.
            exoPlayerAdapter?.exoPlayer?.Y0(index)?.let { preloadManager?.D(it) }
        }

        exoPlayerAdapter?.exoPlayer?.E(fromIndex, toIndex)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        // The old item is read before the replacement, while the index still holds it.
        exoPlayerAdapter?.exoPlayer?.Y0(index)?.let { preloadManager?.D(it) }

        val mediaItem = mediaPlaylistItem.toMediaItem()
        preloadManager?.g(mediaItem, index)

        exoPlayerAdapter?.exoPlayer?.k(index, mediaItem)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        exoPlayerAdapter?.exoPlayer?.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToNextMediaPlaylistItem() {
        exoPlayerAdapter?.exoPlayer?.I()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        exoPlayerAdapter?.exoPlayer?.v()
    }

    override fun setCurrentPlayingIndex(index: Int) {
        preloadManager?.m()
        preloadManager?.N(index)
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        val mediaItem = mediaPlaylistItem.toMediaItem()
        // The earlier entries are cleared first so the single item takes index 0.
        preloadManager?.E()
        preloadManager?.g(mediaItem, 0)

        exoPlayerAdapter?.exoPlayer?.H0(mediaItem)
    }

    override fun setRepeatMode(
        enableRepeatMode: Boolean,
        repeatTimeline: Boolean,
    ) {
        exoPlayerAdapter?.exoPlayer?.let { player ->
            // Player repeat modes: 2 = whole playlist, 1 = current item, 0 = off
            val repeatMode =
                if (enableRepeatMode) {
                    if (repeatTimeline) 2 else 1
                } else 0
            player.d(repeatMode)
        }
    }

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?,
    ) {
        // NOTE: shuffle order currently cannot be applied if no shuffle mode is enabled
        if (enableShuffleMode) {
            exoPlayerAdapter?.exoPlayer?.c0(true)
            // Indices are applied only while shuffle is enabled. Without a seed, the fixed default
            // is used, so every unseeded call gets the same seed.
            if (shuffledIndices != null) {
                exoPlayerAdapter?.exoPlayer?.e1(
                    d1_2.a_2(
                        shuffledIndices,
                        randomSeed ?: 1234567890L,
                    ),
                )
            }
        } else exoPlayerAdapter?.exoPlayer?.c0(false)
    }
}
