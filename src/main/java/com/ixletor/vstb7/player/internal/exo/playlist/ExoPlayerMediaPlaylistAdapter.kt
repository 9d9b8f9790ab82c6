/*
 * Keeps an ExoPlayer playlist and an optional DefaultPreloadManager in step, and maps the player's
 * items and events to MediaPlaylistItem types. buildExoPlayer runs first: when a preload
 * configuration exists, it creates a playback thread and a preload manager that share components
 * with the player. setPlayerContext then attaches the built adapter, enables IMA ads if any item
 * carries an ads configuration, and loads the initial items. Each playlist edit updates the
 * preload manager's index registry first, then the player. The registry depends on the player's
 * item count or current items, so the order matters. dispose releases the preload manager and
 * stops the shared looper.
 */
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
import android.os.HandlerThread
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultRendererCapabilitiesList
import androidx.media3.exoplayer.source.ShuffleOrder.DefaultShuffleOrder
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.trackselection.TrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter
import java.util.concurrent.TimeUnit

/**
 * Also used as the name of the playback HandlerThread created in buildExoPlayer.
 */
const val EXO_PLAYLIST_ADAPTER_TAG: String = "EXO_PLAYLIST_ADAPTER"
/**
 * Built lazily on first use, so the platform factory is not touched until something logs.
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
     * The listener only logs. An empty mediaId falls back to localConfiguration?.uri, which logs null
     * when localConfiguration is null. media3 1.4.1's DefaultPreloadManager takes no listener, so
     * nothing registers this one.
     */
    private val preloadManagerListener =
        object {
            fun onCompleted(mediaItem: MediaItem) {
                if (mediaItem.mediaId.isNotEmpty()) {
                    defaultPlaylistAdapterLogger.trace {
                        "Media item with ID: ${mediaItem.mediaId} has completed preloading"
                    }
                } else {
                    defaultPlaylistAdapterLogger.trace {
                        "Media item with ID: ${mediaItem.localConfiguration?.uri} has completed preloading"
                    }
                }
            }

            fun onError(exception: Exception) {
                defaultPlaylistAdapterLogger.trace {
                    "Media item preloading exception occurred: ${exception.message}"
                }
            }
        }

    /**
     * Stays null until setPlayerContext runs; until then every player call below does nothing and
     * the getters return their fallbacks.
     */
    private var exoPlayerAdapter: ExoPlayerAdapter? = null
    private var preloadManager: DefaultPreloadManager? = null
    /**
     * Kept so dispose can stop the HandlerThread that buildExoPlayer starts.
     */
    private var preloadLooper: Looper? = null
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null

    private suspend fun enableIMAAdsHandling(
        exoPlayerAdapter: ExoPlayerAdapter,
        mediaPlaylistItemsWithAds: List<MediaPlaylistItem>
    ) {
        // Items whose ads configuration has a null adRequest are dropped, so the request list can
        // be shorter than the item list.
        val playlistAdRequests = mediaPlaylistItemsWithAds.mapNotNull { it.adsConfiguration?.adRequest }

        exoPlayerIMAAdapter =
            ExoPlayerIMAAdapter(exoPlayerAdapter).apply {
                setPlaylistAdsContext(playlistAdRequests)
            }
    }

    internal fun buildExoPlayer(
        bandwidthMeter: BandwidthMeter,
        loadControl: LoadControl,
        mediaSourceFactory: MediaSource.Factory,
        renderersFactory: RenderersFactory,
        trackSelector: TrackSelector,
        exoPlayerBuilder: ExoPlayer.Builder,
    ): ExoPlayer? {
        // Returns null when there is no preload configuration, so the caller then has to build the
        // player itself.
        return preloadConfiguration?.let { config ->
            // media3 1.4.1 has no DefaultPreloadManager.Builder: the manager is made from its
            // constructor, and the player below gets the same components and playback looper.
            val preloadLooper = HandlerThread(EXO_PLAYLIST_ADAPTER_TAG).apply { start() }.looper
                .also { this.preloadLooper = it }
            // The track selector gets a no-op invalidation listener here, before the preload
            // manager receives it.
            trackSelector.init({}, bandwidthMeter)
            preloadManager = DefaultPreloadManager(
                PlaylistPreloadMapper(config),
                mediaSourceFactory,
                trackSelector,
                bandwidthMeter,
                DefaultRendererCapabilitiesList.Factory(renderersFactory),
                loadControl.allocator,
                preloadLooper
            )

            // Register every playlist item with the preload manager at its playlist index
            mediaPlaylistItems?.let { mediaItems ->
                mediaItems.forEachIndexed { index, item ->
                    preloadManager?.add(item.toMediaItem(), index)
                }

                // The current index is set before invalidate so preloading is ranked around it.
                // Both calls run only when initial items exist. For example, 3 items are
                // registered at indexes 0, 1 and 2.
                preloadManager?.setCurrentPlayingIndex(config.currentPlayingIndex)
                preloadManager?.invalidate()
            }

            // The looper here is the one the preload manager was given, so the player and the
            // manager share one thread.
            exoPlayerBuilder.setPlaybackLooper(preloadLooper)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaSourceFactory)
                .setRenderersFactory(renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setTrackSelector(trackSelector)
                .build()
        }
    }

    internal fun handleMediaItemTransition(
        mediaItem: MediaItem?,
        reason: Int,
    ) {
        // A null item is ignored, and no event is sent.
        if (mediaItem == null) return

        val mediaPlaylistItem = mediaItem.toMediaPlaylistItem()
        val playlistItemTransitionTrigger = getMediaPlaylistItemTransitionTrigger(reason)
        val mediaPlaylistItemTransitionInfo =
            MediaPlaylistItemTransitionInfo(
                mediaPlaylistItem = mediaPlaylistItem,
                transitionTrigger = playlistItemTransitionTrigger
            )

        // 211: media playlist item transition event
        exoPlayerAdapter?.listener?.onAuxiliaryEvent(
            211,
            mediaPlaylistItemTransitionInfo
        )
    }

    /**
     * Must be called after the player is built. The initial items are appended after any items the
     * player already holds.
     */
    internal suspend fun setPlayerContext(exoPlayerAdapter: ExoPlayerAdapter) {
        this.exoPlayerAdapter = exoPlayerAdapter
        mediaPlaylistItems?.let { samplePlaylistItems ->
            val playlistItemsWithAds = samplePlaylistItems.filter { it.adsConfiguration != null }
            if (playlistItemsWithAds.isNotEmpty()) {
                enableIMAAdsHandling(exoPlayerAdapter, playlistItemsWithAds)
            }

            this.exoPlayerAdapter?.exoPlayer?.addMediaItems(samplePlaylistItems.toMediaItems())
        }

        preloadConfiguration?.let { config ->
            this.exoPlayerAdapter?.exoPlayer?.preloadConfiguration =
                ExoPlayer.PreloadConfiguration(
                    TimeUnit.MILLISECONDS.toMicros(config.preloadingDurationMs)
                )
        }
    }

    internal fun dispose() {
        // The manager is released before its looper is quit.
        preloadManager?.release()
        // The player, released before this, no longer runs on this looper's thread. Work that the
        // release posted to it runs before the thread ends.
        preloadLooper?.quitSafely()
    }

    /* -----------------------
     * MediaPlaylistControllable
     * -----------------------
     */

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        val mediaItem = mediaPlaylistItem.toMediaItem()
        // The index is the player's current item count, which is where the item is appended.
        val targetIndex = exoPlayerAdapter?.exoPlayer?.mediaItemCount ?: 0
        preloadManager?.add(mediaItem, targetIndex)

        // Runs after the index is read, because the add raises the count by one.
        exoPlayerAdapter?.exoPlayer?.addMediaItem(mediaItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        val mediaItem = mediaPlaylistItem.toMediaItem()
        // Only the new item is registered; items after it keep their registered indexes.
        preloadManager?.add(mediaItem, index)

        exoPlayerAdapter?.exoPlayer?.addMediaItem(index, mediaItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        val mediaItems = mediaPlaylistItems.toMediaItems()
        // Indexes are offset by the number of items the player already holds.
        val startIndex = exoPlayerAdapter?.exoPlayer?.mediaItemCount ?: 0
        for ((index, item) in mediaItems.withIndex()) {
            preloadManager?.add(item, startIndex + index)
        }

        exoPlayerAdapter?.exoPlayer?.addMediaItems(mediaItems)
    }

    override fun addMediaPlaylistItemsAt(
        index: Int,
        mediaPlaylistItems: List<MediaPlaylistItem>
    ) {
        val mediaItems = mediaPlaylistItems.toMediaItems()
        for ((itemIndex, item) in mediaItems.withIndex()) {
            // For example, index 1 with two items registers them at 1 and 2.
            preloadManager?.add(item, itemIndex + index)
        }

        exoPlayerAdapter?.exoPlayer?.addMediaItems(index, mediaItems)
    }

    override fun clearMediaPlaylist() {
        // Drops every source the preload manager holds, in step with the emptied player.
        preloadManager?.reset()

        exoPlayerAdapter?.exoPlayer?.clearMediaItems()
    }

    /**
     * Returns null when no player is attached, and an empty list when the player has no items.
     */
    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? {
        val mediaPlayer = exoPlayerAdapter?.exoPlayer
        val mediaItems = mutableListOf<MediaItem>()
        mediaPlayer?.run {
            val mediaItemCount = mediaItemCount
            for (index in 0 until mediaItemCount) {
                val mediaItem = getMediaItemAt(index)
                mediaItems.add(mediaItem)
            }

            // Returns from the function itself, so the null below is reached only without a
            // player.
            return mediaItems.toMediaPlaylistItems()
        }

        return null
    }

    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? {
        val currentMediaItem = exoPlayerAdapter?.exoPlayer?.currentMediaItem
        val mediaPlaylistItem = currentMediaItem?.toMediaPlaylistItem()

        return mediaPlaylistItem
    }

    override fun getCurrentMediaPlaylistItemIndex(): Int {
        // Gives -1 without a player, the same value the player reports when it has no current
        // index.
        return exoPlayerAdapter?.exoPlayer?.currentMediaItemIndex ?: -1
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        // The index must lie within 0 until the item count.
        val mediaItem = exoPlayerAdapter?.exoPlayer?.getMediaItemAt(index)
        val mediaPlaylistItem = mediaItem?.toMediaPlaylistItem()

        return mediaPlaylistItem
    }

    override fun getMediaPlaylistItemCount(): Int {
        // Gives -1 without a player, so an attached but empty playlist (0) can be told apart from
        // no player.
        return exoPlayerAdapter?.exoPlayer?.mediaItemCount ?: -1
    }

    override fun getNextMediaPlaylistItemIndex(): Int {
        // The player's next index takes repeat and shuffle modes into account and is -1 when there
        // is none.
        return exoPlayerAdapter?.exoPlayer?.nextMediaItemIndex ?: -1
    }

    override fun getPreviousMediaPlaylistItemIndex(): Int {
        return exoPlayerAdapter?.exoPlayer?.previousMediaItemIndex ?: -1
    }

    override fun hasNextMediaPlaylistItem(): Boolean {
        return exoPlayerAdapter?.exoPlayer?.hasNextMediaItem() ?: false
    }

    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return exoPlayerAdapter?.exoPlayer?.hasPreviousMediaItem() ?: false
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        exoPlayerAdapter?.exoPlayer?.let { exoPlayer ->
            exoPlayer.moveMediaItem(currentIndex, newIndex)
            // Every item between the two indexes has a new position, so each is registered again
            // at it.
            for (index in minOf(currentIndex, newIndex)..maxOf(currentIndex, newIndex)) {
                val mediaItem = exoPlayer.getMediaItemAt(index)
                preloadManager?.remove(mediaItem)
                preloadManager?.add(mediaItem, index)
            }
        }
    }

    override fun removeMediaPlaylistItem(index: Int) {
        // The item is looked up before removal; afterwards the index would point at the following
        // item.
        exoPlayerAdapter?.exoPlayer?.getMediaItemAt(index)?.let { mediaItem ->
            preloadManager?.remove(mediaItem)
        }

        exoPlayerAdapter?.exoPlayer?.removeMediaItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        // toIndex is exclusive: (2, 5) unregisters positions 2, 3 and 4, all read before the
        // player removes them.
        for (index in fromIndex until toIndex) {
            exoPlayerAdapter?.exoPlayer?.getMediaItemAt(index)?.let { preloadManager?.remove(it) }
        }

        exoPlayerAdapter?.exoPlayer?.removeMediaItems(fromIndex, toIndex)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        // The old item is unregistered and the new one is registered at the same index before the
        // player swaps them.
        exoPlayerAdapter?.exoPlayer?.getMediaItemAt(index)?.let { preloadManager?.remove(it) }

        val mediaItem = mediaPlaylistItem.toMediaItem()
        preloadManager?.add(mediaItem, index)

        exoPlayerAdapter?.exoPlayer?.replaceMediaItem(index, mediaItem)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        exoPlayerAdapter?.exoPlayer?.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToNextMediaPlaylistItem() {
        exoPlayerAdapter?.exoPlayer?.seekToNextMediaItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        exoPlayerAdapter?.exoPlayer?.seekToPreviousMediaItem()
    }

    /**
     * Affects only preload ranking, not playback; invalidate makes the manager re-evaluate around
     * the new index.
     */
    override fun setCurrentPlayingIndex(index: Int) {
        preloadManager?.setCurrentPlayingIndex(index)
        preloadManager?.invalidate()
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        val mediaItem = mediaPlaylistItem.toMediaItem()
        // Reset then add at 0 mirrors the player's one-item playlist after setMediaItem.
        preloadManager?.reset()
        preloadManager?.add(mediaItem, 0)

        exoPlayerAdapter?.exoPlayer?.setMediaItem(mediaItem)
    }

    override fun setRepeatMode(
        enableRepeatMode: Boolean,
        repeatTimeline: Boolean,
    ) {
        exoPlayerAdapter?.exoPlayer?.let { player ->
            // Player repeat modes: 2 = whole playlist, 1 = current item, 0 = off
            val repeatMode =
                if (enableRepeatMode) {
                    // repeatTimeline only counts when repeat is enabled. For example, (true,
                    // false) gives 1 and (false, true) gives 0.
                    if (repeatTimeline) 2 else 1
                } else 0
            player.repeatMode = repeatMode
        }
    }

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?,
    ) {
        // NOTE: shuffle order currently cannot be applied if no shuffle mode is enabled
        if (enableShuffleMode) {
            exoPlayerAdapter?.exoPlayer?.shuffleModeEnabled = true
            // With null indices, enabling keeps the player's existing shuffle order. When
            // randomSeed is null, a fixed seed is passed instead.
            if (shuffledIndices != null) {
                exoPlayerAdapter?.exoPlayer?.setShuffleOrder(
                    DefaultShuffleOrder(
                        shuffledIndices,
                        randomSeed ?: 1234567890L,
                    ),
                )
            }
        } else exoPlayerAdapter?.exoPlayer?.shuffleModeEnabled = false
    }
}
