package com.ixletor.vstb7.player

interface MediaPlaylistControllable {
    /**
     * The media playlist items in the player
     *
     * @return The current player's media playlist items, if any, a null value if the player does not support media playlist.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? = null

    /**
     * The [MediaPlaylistItem] count in the player's mediaPlaylist.
     *
     * @return The current [MediaPlaylistItem] count, 0 if the player does not support media playlist.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getMediaPlaylistItemCount(): Int = 0

    /**
     * Return the [MediaPlaylistItem] of the specified index.
     *
     * @param index The index for the mediaPlaylistItem in the player's mediaPlaylist
     *
     * @return The [MediaPlaylistItem] at [index], null if none is found or the player does not support media playlist.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? = null

    /**
     * Add a [MediaPlaylistItem] to the player.
     *
     * @param mediaPlaylistItem The [MediaPlaylistItem] to add to the player
     */
    @Suppress("UNUSED_PARAMETER")
    fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {}

    /**
     * Add a [MediaPlaylistItem] to the player at the specified [index].
     *
     * @param index The index of the list where the [MediaPlaylistItem] is going to be inserted
     * @param mediaPlaylistItem The [MediaPlaylistItem] that will be inserted
     */
    @Suppress("UNUSED_PARAMETER")
    fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {}

    /**
     * Adds a list of [MediaPlaylistItem] to the end of the player's mediaPlaylist.
     *
     * @param mediaPlaylistItems List with [MediaPlaylistItem]s to add to the player
     */
    @Suppress("UNUSED_PARAMETER")
    fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {}

    /**
     * Adds a list of [MediaPlaylistItem] to the player
     *
     * @param index The index of the list where the [MediaPlaylistItem] is going to be inserted
     * @param mediaPlaylistItems List with [MediaPlaylistItem]s to add to the player
     */
    @Suppress("UNUSED_PARAMETER")
    fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {}


    /**
     * Replace a [MediaPlaylistItem] associated to the player.
     *
     * @param index The index of the [MediaPlaylistItem]
     * @param mediaPlaylistItem The new [MediaPlaylistItem]
     */
    @Suppress("UNUSED_PARAMETER")
    fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {}

    /**
     * Remove a [MediaPlaylistItem] from the player's mediaPlaylist.
     *
     * @param index The index of the [MediaPlaylistItem] to be removed from the player's mediaPlaylist
     */
    @Suppress("UNUSED_PARAMETER")
    fun removeMediaPlaylistItem(index: Int) {}

    /**
     * Set a [MediaPlaylistItem] as the one and only item of the player's mediaPlaylist.
     *
     * @param mediaPlaylistItem The [MediaPlaylistItem] to set to the player
     */
    @Suppress("UNUSED_PARAMETER")
    fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {}

    /**
     * Clear the player's mediaPlaylist.
     */
    fun clearMediaPlaylist() {}

    /**
     * Seek to the previous [MediaPlaylistItem] in the player's mediaPlaylist.
     */
    fun seekToPreviousMediaPlaylistItem() {}

    /**
     * Seek to the next [MediaPlaylistItem] in the player's mediaPlaylist.
     */
    fun seekToNextMediaPlaylistItem() {}

    /**
     * Move a [MediaPlaylistItem] from the player's mediaPlaylist.
     * @param currentIndex The [MediaPlaylistItem] current index
     * @param newIndex The new index of the [MediaPlaylistItem]
     */
    @Suppress("UNUSED_PARAMETER")
    fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {}

    /**
     * Remove a range of [MediaPlaylistItem] from the player's mediaPlaylist.
     *
     * @param fromIndex The range's start index
     * @param toIndex The range's end index
     */
    @Suppress("UNUSED_PARAMETER")
    fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {}

    /**
     * Seek to a position in the [MediaPlaylistItem] at the given index.
     *
     * @param mediaItemIndex The index of the [MediaPlaylistItem]
     * @param positionMs The position in milliseconds
     */
    @Suppress("UNUSED_PARAMETER")
    fun seekTo(mediaItemIndex: Int, positionMs: Long) {}

    /**
     * The index of the current playing [MediaPlaylistItem] in the player's mediaPlaylist.
     *
     * @return The current playing [MediaPlaylistItem] index
     */
    fun getCurrentMediaPlaylistItemIndex(): Int = -1

    /**
     * New index of the [MediaPlaylistItem] being played after media playlist items added via addMediaPlaylistItemsAt() are committed/resolved. By
     * default, API implementors SHOULD NOT specify a playing index until items are resolved, to hint the UI to show "Next"/"Previous"
     * when available due to - theoretically possible - resolved items related to [MediaPlaylistItem] and/or [DownloadedMediaItem]
     * previous - next relations.
     *
     * @param index The desired index of the playing [MediaPlaylistItem] once it gets resolved via MediaPlaylistItem.baseConfiguration.related
     */
    @Suppress("UNUSED_PARAMETER")
    fun setCurrentPlayingIndex(index: Int) {}

    /**
     * Returns the index of the element immediately before the current element, if such an element exists, or -1 if this list iterator is at
     * the beginning of the list.
     *
     * @return The previous index related to the current element or -1
     */
    fun getPreviousMediaPlaylistItemIndex(): Int = -1

    /**
     * Returns the index of the element immediately after the current element, if such an element exists, or -1 if this iterator is at the
     * end of the list.
     *
     * @return The next index related to the current element or -1
     */
    fun getNextMediaPlaylistItemIndex(): Int = -1

    /**
     * Returns true if there is a MediaPlaylistItem before the current element.
     *
     * @return True if there is a MediaPlaylistItem before the current element, false otherwise
     */
    fun hasPreviousMediaPlaylistItem(): Boolean = false

    /**
     * Returns true if there is a MediaPlaylistItem after the current element.
     *
     * @return True if there is a MediaPlaylistItem after the current element, false otherwise
     */
    fun hasNextMediaPlaylistItem(): Boolean = false

    /**
     * Returns the currently playing [MediaPlaylistItem].
     * @return The currently playing [MediaPlaylistItem] if it exists, a null value otherwise.
     */
    fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? = null

    /**
     * Both callbacks have empty defaults, so a listener implements only the one it cares about.
     * onPlayerQueueChanged carries no payload, so a listener has to re-read the queue through the
     * controllable, for example getAllMediaPlaylistItems, to learn what changed.
     * onMediaPlaylistItemTransition delivers the new item together with its trigger code in one
     * object.
     */
    interface Listener {
        /**
         * Listens to changes in the player's mediaPlaylist queue (when items were added or moved).
         */
        fun onPlayerQueueChanged() {}

        /**
         * Listens to changes in the [MediaPlaylistItem] being played in the player.
         *
         * @param mediaPlaylistItemTransitionInfo - [MediaPlaylistItem] item that is playing in the player
         */
        @Suppress("UNUSED_PARAMETER")
        fun onMediaPlaylistItemTransition(mediaPlaylistItemTransitionInfo: MediaPlaylistItemTransitionInfo) {}
    }

    /**
     * Set repeat mode for the playing [MediaPlaylistItem].
     * @param enableRepeatMode To enable and disable repeat mode
     * @param repeatTimeline By default, true. If you want to disable timeline repeat mode, you can set this parameter.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean = true) {}

    /**
     * Set shuffle mode for a playing [MediaPlaylistItem] and it's neighborhood.
     *
     * @param enableShuffleMode   To enable or disable shuffle mode.
     * @param shuffledIndices     An array of indices for the currently playing item and it's neighborhood. The array contains indices of
     * the [MediaPlaylistItem] to be neighborhood if shuffled. The shuffled array must be equal with the original one, the content should
     * not be changed, and only the order can be changed. When shuffleMode is turned to false, this parameter should not be specified.
     * If the input array is not changed, the operation will be consider failed and the shuffleMode will not be changed.
     *
     * @param randomSeed   A randomSeed for shuffled array. Depending on the type of content, the developer can pick up his own
     * randomSeed.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long? = 1234567890L) {}
}
