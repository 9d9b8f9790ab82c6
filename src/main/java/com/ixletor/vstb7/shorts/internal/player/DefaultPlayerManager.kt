/*
 * Manages one video player per pager page and publishes each page's playback status as a
 * StateFlow. The players map holds a PlayerWrapper per page, and playbackInfo holds the matching
 * status flow. Each wrapper's listener turns player callbacks into copies of that page's
 * PlaybackInfo, and the manager's play, pause, seek and mute calls go through the wrapper.
 * createPlayerForPage builds and loads a player. preloadPages and preloadAdjacentPages keep
 * players only for a window of pages. removePlayer and cleanup release players and drop their
 * flows.
 */
package com.ixletor.vstb7.shorts.internal.player

import android.view.ViewGroup
import android.widget.FrameLayout
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.detachRendererView
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.shorts.internal.PlayerManager
import com.ixletor.vstb7.shorts.internal.model.PlaybackInfo
import com.ixletor.vstb7.shorts.internal.util.CommonUtils
import com.ixletor.vstb7.shorts.model.MicrodramaVideo
import com.ixletor.vstb7.util.getApplicationContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Player manager for Shorts - handles player lifecycle and state management
internal class DefaultPlayerManager : PlayerManager {
    /**
     * Keyed by page index. A page holds at most one wrapper, because createPlayerForPage removes
     * any existing one before registering a new one.
     */
    private val players = mutableMapOf<Int, PlayerWrapper>()
    /**
     * A flow can exist without a player, because getPlaybackInfoFlow, updatePlaybackInfo and
     * resetStreamEnd create one on demand. It is dropped together with the player in
     * removeStatesForPlayer.
     */
    private val playbackInfo = mutableMapOf<Int, MutableStateFlow<PlaybackInfo>>()
    val logger = CommonUtils.logger
    /**
     * Last positive device volume read while muting. It is shared by all pages and restored on
     * unmute.
     */
    private var deviceVolume: Float = 0F;

    /**
     * Manager-wide flag written by applyMute. It is reapplied to every player when that player
     * reaches LOADED, so newly loaded pages follow the current mute setting.
     */
    internal var isMuted=false


    // Internal wrapper for player state
    private inner class PlayerWrapper(
        val page: Int,
        val player: Player,
        val container: FrameLayout,
        private val url: String
    ) {

        private var statusText: String? = null
        /**
         * Each callback reads the page's current PlaybackInfo and writes back a whole copy, so
         * fields it does not touch keep their values.
         */
        private val playerListener = object : Player.Listener {
            override fun onError(error: Error) {
                val currentInfo = getPlaybackInfo(page)
                updatePlaybackInfo(page, currentInfo.copy(isPlaying = false, error = error))
                logger.error { "Player error on page $page: ${error.getErrorMessage()}" }
            }

            override fun onProgressUpdate(
                currentTimeInWindowMs: Long,
                currentWindowDurationMs: Long
            ) {
                val currentInfo = getPlaybackInfo(page)
                updatePlaybackInfo(
                    page = page,
                    info = currentInfo.copy(
                        currentPosition = currentTimeInWindowMs,
                        contentDuration = currentWindowDurationMs
                    )
                )
            }

            override fun onStreamEnded() {
                val currentInfo = getPlaybackInfo(page)
                // Stays true until resetStreamEnd clears it. The player is built to repeat on
                // stream end, so the flag marks that the end was reached at least once.
                updatePlaybackInfo(page, currentInfo.copy(streamEnded = true))
            }

            override fun onPlayerViewAvailable(playerView: FrameLayout) {
                logger.trace { "Player view available for page $page" }
                // Clears any earlier view so the container holds a single renderer view that fills
                // it.
                container.removeAllViews()
                container.addView(
                    playerView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                // One of the two gates that play() and playPage check.
                playerViewReady = true
                player.resizeMode = ResizeMode.FILL

                logger.trace { "Player view attached for $url" }
            }

            override fun onStateChange(
                playbackState: PlaybackState,
                bufferingState: BufferingState,
                seekingState: SeekingState
            ) {
                logger.trace { "Page $page playingState $playbackState bufferingstate $bufferingState" }
                val currentInfo = getPlaybackInfo(page)


                // LOADING clears loaded, and LOADED sets loaded and reapplies mute. STARTED sets
                // playing, while STOPPING, IDLE and PAUSED clear it. For example, LOADED arriving
                // with ACTIVE buffering publishes isLoaded true, isPlaying false and isBuffering
                // true.
                val newInfo = when (playbackState) {
                    PlaybackState.LOADING -> {loaded=false
                        currentInfo.copy(isPlaying = false, isLoaded = false)}

                    PlaybackState.LOADED -> {
                        loaded = true

                        currentInfo.copy(isLoaded = true, isPlaying = false).also {
                            // Uses the manager's isMuted, so a page that loads after the user
                            // muted starts silent.
                            applyMute(page, isMuted)
                        }
                    }
                    PlaybackState.STARTED -> currentInfo.copy(isPlaying = true)
                    PlaybackState.STOPPING, PlaybackState.IDLE, PlaybackState.PAUSED -> currentInfo.copy(isPlaying = false)
                    else -> currentInfo
                }
                // Buffering is layered onto the state result, so both changes reach the flow in a
                // single update.
                val bufferedInfo = when (bufferingState) {
                    BufferingState.ACTIVE -> {
                        newInfo.copy(isBuffering = true)
                    }

                    BufferingState.INACTIVE -> {
                        newInfo.copy(isBuffering = false)
                    }

                }
                updatePlaybackInfo(page, bufferedInfo)

            }

        }
        var playerViewReady: Boolean = false
        var loaded: Boolean = false;


        /**
         * The listener is registered here, before createPlayerForPage calls load(), so no LOADING
         * or LOADED callback is missed.
         */
        init {
            player.addListener(playerListener)
            player.resizeMode = ResizeMode.FILL
        }

        fun play() {

            // Play requests are ignored until the view is attached and the media has LOADED.
            if (!playerViewReady || !loaded) {
                logger.warn { "Cannot play - view not attached or not loaded" }
                return
            }
            logger.trace { "Playing page $page" }
            player.play()
        }

        fun pause() {
            // Does nothing before LOADED.
            if (loaded) {
                logger.trace { "Pausing page $page" }
                player.pause()
            }
        }


        /**
         * Stops the player, detaches its view, and removes the listener so no further callbacks
         * write to the page's flow. It then resets the flags and the published state. Exceptions
         * are logged and swallowed, so removePlayer still goes on to drop the page.
         */
        fun release() {
            try {
                player.stop()
                player.detachRendererView(container)
                player.removeListener(playerListener)
                container.removeAllViews()

                playerViewReady = false
                loaded = false
                statusText = null

                clearStateFlows(page)
            } catch (e: Exception) {
                logger.error { "Error releasing player: ${e.message}" }
            }
        }


        fun seek2(position: Long) {
            player.seek(position)

        }

        /**
         * Muting saves the device volume only when it is positive, then sets the player volume to
         * zero. Unmuting restores the saved volume. If nothing was saved, for example when
         * unmuting before any mute, it uses 0.5.
         */
        fun applyMute(page: Int, mute: Boolean) {
            if (mute) {
                val volumeInt = player.deviceAudioVolume
                if (volumeInt > 0) {
                    deviceVolume = volumeInt.toFloat()
                }
                player.audioVolume = 0f
                this@DefaultPlayerManager.isMuted = true
            }else {
                if(deviceVolume==0f)deviceVolume = 0.5f
                player.audioVolume = deviceVolume
                this@DefaultPlayerManager.isMuted=false
            }
        }
    }

    /**
     * Pages without a player are ignored. Otherwise the manager-wide isMuted also changes, and
     * players that load later inherit it.
     */
    override fun setMute(page:Int,mute:Boolean){
        players[page]?.applyMute(page,mute)

    }


    override fun createPlayerForPage(
        page: Int,
        video: MicrodramaVideo,
        isCurrentPage: Boolean
    ): FrameLayout {
        // Remove existing if present
        if (players.containsKey(page)) {
            // This also drops the page's old flow.
            removePlayer(page)
        }
        logger.trace { "Creating player for page $page: ${video.mediaUrl}" }

        // Create container for video view
        val container = FrameLayout(getApplicationContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }


        // Create player instance
        val player = PlayerBuilder()
            .mediaURL(video.mediaUrl)
            .mediaType(MediaType.HLS)
            .repeatPlaybackOnStreamEnd(true)
            .playbackProperties(
                PlaybackProperties.Builder().preferredInitialBufferDurationMs(2500)
                    .autoPlayOnLoad(false).build()
            )
            .build(getApplicationContext())


        // Create wrapper and register
        val wrapper = PlayerWrapper(
            page = page,
            player = player,
            container = container,
            url = video.mediaUrl

        )

        players[page] = wrapper
        // A fresh flow replaces any flow created earlier on demand. Collectors must call
        // getPlaybackInfoFlow after this call to see this player's updates.
        playbackInfo[page] = MutableStateFlow(PlaybackInfo())

        // Load the media
        player.load()
        // Setup preloading for adjacent pages
        if (isCurrentPage) {
            // Preloaded players are created with isCurrentPage false, so preloading goes only one
            // page deep.
            preloadAdjacentPages(page, video)
        }

        return container
    }

    override fun getPlaybackInfoFlow(page: Int): StateFlow<PlaybackInfo> {
        // Returns a default flow if the page has none yet.
        return playbackInfo.getOrPut(page) { MutableStateFlow(PlaybackInfo()) }
    }

    override fun hasPlayerForPage(page: Int): Boolean {
        return players.containsKey(page)
    }

    override fun pauseAllExcept(currentPage: Int) {
        // Other pages are paused and rewound to 0. The seek is sent even to players that are not
        // loaded, because seek2 has no loaded check.
        players.forEach { (page, wrapper) ->
            if (page != currentPage) {
                wrapper.pause()
                wrapper.seek2(0)
            }
        }

    }

    override fun pausePage(page: Int) {
        players[page]?.pause()
        // isPlaying false is published even when the page has no player.
        updatePlaybackInfo(page, getPlaybackInfoFlow(page).value.copy(isPlaying = false))

    }

    override fun playPage(page: Int) {
        players[page]?.play()
        // isPlaying true is published only when play() passed its gates. Otherwise the flow is
        // left alone, and a later STARTED callback sets it.
        if (players[page]?.let { it.playerViewReady && it.loaded } == true) {
            updatePlaybackInfo(page, getPlaybackInfoFlow(page).value.copy(isPlaying = true))
        }

    }

    override fun preloadPages(pages: Set<Int>, videos: List<MicrodramaVideo>, currentPage: Int) {
        // Remove players outside of preload window
        val toRemove = players.keys.filter { it !in pages }
        // Players outside the window are released before new ones are created.
        toRemove.forEach { removePlayer(it) }

        // Add players for new pages
        pages.sortedBy { it ->
            when {
                it == currentPage + 1 -> 0 // Next page has priority
                it == currentPage - 1 -> 1 // Previous page comes after
                else -> 2 // Other pages come last
            }
        }.forEach { page ->
            if (page in videos.indices && !hasPlayerForPage(page)) {
                val video = videos[page]

                // Every page here is created with its own video, so none preloads its neighbours
                // with its video.
                createPlayerForPage(
                    page,
                    video,
                    false
                )
            }
        }
    }

    override fun removePlayer(page: Int) {
        // The page's state is removed even if it had no player.
        players[page]?.release()
        removeStatesForPlayer(page)
    }

    override fun cleanup() {
        // The keys are copied first, because removePlayer mutates the map during the loop.
        players.keys.toList().forEach { page ->
            removePlayer(page)
        }
    }

    /**
     * Creates players for the pages just after and just before currentPage, each only if that page
     * is non-negative and has no player yet.
     */
    private fun preloadAdjacentPages(currentPage: Int, currentVideo: MicrodramaVideo) {
        val nextPage = currentPage + 1
        val prevPage = currentPage - 1

        // Preload next page
        if (nextPage >= 0 && !hasPlayerForPage(nextPage)) {
            createPlayerForPage(nextPage, currentVideo, false)
        }
        // Preload prev page
        if (prevPage >= 0 && !hasPlayerForPage(prevPage)) {
            createPlayerForPage(prevPage, currentVideo, false)
        }
    }

    override fun seek(page: Int, position: Long) {
        players[page]?.seek2(position)
    }

    /**
     * Returns the new playing state: false after pause, and after play whether the page plays.
     */
    override fun togglePlayPause(page: Int): Boolean {
        val info = getPlaybackInfo(page)
        // The decision comes from the published flow, not from querying the player.
        return if (info.isPlaying) {
            pausePage(page)
            false
        } else {
            playPage(page)
            // Re-reads the flow, because playPage sets isPlaying only when the player was ready
            // and loaded.
            getPlaybackInfo(page).isPlaying
        }
    }

    override fun resetStreamEnd(page: Int) {
        // Creates the flow if it is missing and changes only streamEnded.
        val flow = playbackInfo.getOrPut(page) { MutableStateFlow(PlaybackInfo()) }
        flow.value = flow.value.copy(streamEnded = false)
    }

    private fun clearStateFlows(page: Int) {
        // Resets the value but keeps the flow object, so current collectors see a default state.
        playbackInfo[page]?.let { flow ->
            flow.value = PlaybackInfo()
        }
    }

    private fun removeStatesForPlayer(page: Int) {
        clearStateFlows(page)
        // After removal, the next getPlaybackInfoFlow creates a new flow. Collectors of the old
        // flow get no later updates.
        players.remove(page)
        playbackInfo.remove(page)
        playbackInfo[page]?.let { flow ->
            flow.value = PlaybackInfo()
        }
    }

    private fun updatePlaybackInfo(page: Int, info: PlaybackInfo) {
        // Updates for a page without a flow create one.
        val flow = playbackInfo.getOrPut(page) { MutableStateFlow(PlaybackInfo()) }
        flow.value = info
    }

    private fun getPlaybackInfo(page: Int): PlaybackInfo {
        // Returns a default value without creating a flow, unlike getPlaybackInfoFlow.
        return playbackInfo[page]?.value ?: PlaybackInfo()
    }

}
