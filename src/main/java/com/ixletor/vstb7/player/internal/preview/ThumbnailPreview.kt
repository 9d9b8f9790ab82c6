package com.ixletor.vstb7.player.internal.preview

import android.content.Context
import android.graphics.Bitmap
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig

/**
 * A preview thumbnail playback support
 *
 */
interface ThumbnailPreview {

    /**
     * Fetches the thumbnail for the given index and passes it to the callback
     */
    suspend fun getThumbnail(index: Long, callback: (value: Bitmap?) -> Unit)

    /**
     * The playback state
     */
    var playbackState: PlaybackState

    /**
     * Builder class to create [ThumbnailPreview] required for thumbnail preview seeking
     */
    class Builder(private val spriteURL: String) {
        /**
         * With these defaults one sprite holds 10 x 10 = 100 tiles of 192 x 108 pixels. At 6000 ms
         * per tile that spans 600,000 ms, or 10 minutes of video.
         */
        private var noOfColumns = 10
        private var noOfRows = 10
        private var thumbnailHeight = 108
        private var thumbnailWidth = 192
        private var keyframeDurationMs = 6000L
        private var playerInitialPositionMs = 0L
        /**
         * This is read from the runtime once per Builder, so the default concurrency follows the
         * device core count. For example, it is 8 on an eight-core device.
         */
        private var maxConcurrentThumbnailDownloads = Runtime.getRuntime().availableProcessors()
        private var isPrefetchRequired = true
        private var shouldDeleteFromDiskOnExit = true

        /**
         * Specifies the number of columns presend in the sprite/trick play asset.
         *
         * @param noOfColumns Number of columns the sprite file has
         *
         */
        fun noOfColumns(noOfColumns: Int) = apply {
            // Each setter returns this Builder through apply, so calls can chain. When a field is
            // set more than once, the last call wins.
            this.noOfColumns = noOfColumns
        }

        /**
         * Specifies the number of rows present in the sprite/trick play asset.
         *
         * @param noOfRows Number of rows the sprite file has
         *
         */
        fun noOfRows(noOfRows: Int) = apply {
            this.noOfRows = noOfRows
        }

        /**
         * Specifies individual thumbnail/tile height in sprite/trick play asset.
         *
         * @param thumbnailHeight Height of the tile in pixels
         *
         */
        fun thumbnailHeight(thumbnailHeight: Int) = apply {
            this.thumbnailHeight = thumbnailHeight
        }

        /**
         * Specifies individual thumbnail/tile width in sprite/trick play asset.
         *
         * @param thumbnailWidth Width of the tile in pixels
         *
         */
        fun thumbnailWidth(thumbnailWidth: Int) = apply {
            this.thumbnailWidth = thumbnailWidth
        }

        /**
         * Specifies individual thumbnail/tile duration in sprite/trick play asset.
         *
         * @param keyframeDurationMs Frame duration in milliseconds
         *
         */
        fun keyframeDuration(keyframeDurationMs: Long) = apply {
            this.keyframeDurationMs = keyframeDurationMs
        }

        /**
         * Sets the initial position of the player. This value will be used when
         * the player is initialized with non-zero initial position. Defaulted to `0`
         *
         * @param playerInitialPositionMs Initial position of the player in milliseconds
         *
         */
        fun playerInitialPositionMs(playerInitialPositionMs: Long) = apply {
            this.playerInitialPositionMs = playerInitialPositionMs
        }

        /**
         * Maximum concurrent thumbnail download. Defaulted to available processor count.
         *
         * @param maxConcurrentThumbnailDownloads Maximum number of concurrent thumbnail download allowed
         *
         */
        fun maxConcurrentThumbnailDownloads(maxConcurrentThumbnailDownloads: Int) = apply {
            this.maxConcurrentThumbnailDownloads = maxConcurrentThumbnailDownloads
        }

        /**
         * Enables prefetching of the thumbnail bitmaps. Defaulted to `true`.
         *
         * @param isPrefetchRequired When false disables prefetching the thumbnail bitmaps to the disk cache. Skips the initial caching of the images to disk.
         */
        fun prefetchRequired(isPrefetchRequired : Boolean) = apply {
            this.isPrefetchRequired = isPrefetchRequired
        }

        /**
         * When true removes the downloaded Bitmaps from the disk on player exit. `true` by default.
         *
         * @param shouldDeleteFromDiskOnExit if true then the downloaded Bitmaps are deleted from the disk on exit
         */
        fun shouldDeleteFromDiskOnExit (shouldDeleteFromDiskOnExit: Boolean) = apply {
            this.shouldDeleteFromDiskOnExit = shouldDeleteFromDiskOnExit
        }

        /**
         * Builds and return the [ThumbnailPreview]
         *
         * @param appContext Application context of modules available to the player
         * @param videoDurationMs Video duration in milliseconds
         *
         */
        fun build(appContext: Context, videoDurationMs: Long): ThumbnailPreview {
            // The current field values are copied at this point, so setters called after build()
            // affect only later builds. Neither the setters nor this step check ranges, so zero or
            // negative counts and durations pass through as given.
            val config = ThumbnailPreviewConfig(
                noOfColumns = noOfColumns,
                noOfRows = noOfRows,
                thumbnailHeight = thumbnailHeight,
                thumbnailWidth = thumbnailWidth,
                keyframeDurationMs = keyframeDurationMs,
                isPrefetchRequired = isPrefetchRequired,
                shouldDeleteFromDiskOnExit = shouldDeleteFromDiskOnExit
            )

            // The concurrency limit, initial position and video duration are passed beside the
            // config rather than inside it, so ThumbnailPreviewConfig never carries them.
            return ThumbnailPreviewImpl(
                appContext = appContext,
                endpointURL = spriteURL,
                videoDurationMs = videoDurationMs,
                maxConcurrentThumbnailDownloads = maxConcurrentThumbnailDownloads,
                thumbnailPreviewConfig = config,
                playerInitialPositionMs = playerInitialPositionMs
            )
        }
    }
}
