package com.ixletor.vstb7.player.internal.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.Build
import androidx.annotation.VisibleForTesting
import com.ixletor.vstb7.cache.CacheStrategy
import com.ixletor.vstb7.cache.ImageCache
import com.ixletor.vstb7.cache.ImageCache.CacheUsagePolicy
import com.ixletor.vstb7.cache.ImageCache.ImageType
import com.ixletor.vstb7.cache.ImageRetrieveInfo
import com.ixletor.vstb7.player.internal.defaultCorePlayerLogger
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlin.properties.Delegates
import kotlinx.coroutines.*
import java.net.URL
import java.util.Collections

/**
 * Implementation of [ThumbnailPreview] interface to get thumbnail images for a [Player] during runtime
 *
 * @property appContext [Context] required for initialization of thumbnail cache
 * @property endpointURL Sprite endpoint URL which has the ~index~ variable
 * @property videoDurationMs Total duration of the video
 * @property maxConcurrentThumbnailDownloads Max number of concurrent thumbnail downloads
 * @property thumbnailPreviewConfig Optional config to specify custom values for sprites, if null, the default values will be applied
 */
internal class ThumbnailPreviewImpl(
        private val appContext: Context,
        private val endpointURL: String,
        private val videoDurationMs: Long,
        private val maxConcurrentThumbnailDownloads: Int,
        private val thumbnailPreviewConfig: ThumbnailPreviewConfig?,
        private val playerInitialPositionMs: Long
) : ThumbnailPreview {

    /**
     * When true, init neither creates spriteCache nor starts prefetching, so only the position and
     * ordering calculations work without a cache.
     */
    companion object {
        /**
         * Setting this variable to true will skip the thumbnail cache init logic.
         */
        var isRunningUnitTests = false
    }

    private val logger = defaultCorePlayerLogger
    /**
     * Uncaught failures from coroutines launched in coroutineScope, such as a failed sprite
     * download, are logged here with a fixed message instead of reaching the thread's default
     * handler.
     */
    private val errorHandler = CoroutineExceptionHandler { _, exception ->
        logger.error(ErrorLogMessage)
    }
    private var coroutineScope = CoroutineScope(errorHandler + Dispatchers.IO)

    private lateinit var internalPlaybackState: PlaybackState
    /**
     * The setter also feeds the observer below, so setting STOPPING or IDLE clears the cache and
     * cancels all work.
     */
    override var playbackState: PlaybackState
        get() = internalPlaybackState
        set(value) {
            internalPlaybackState = value
            playbackStateChangeObserver = internalPlaybackState
        }

    /**
     * True while the prefetch coroutine runs; getThumbnail then queues callbacks instead of
     * starting its own downloads.
     */
    private var isPrefetching = false

    /**
     * With the defaults, each sprite is a 10 x 10 grid of 192 x 108 tiles, one tile per keyframe.
     */
    private val noOfColumns = thumbnailPreviewConfig?.noOfColumns ?: 10
    private val noOfRows = thumbnailPreviewConfig?.noOfRows ?: 10

    private val thumbnailHeight = thumbnailPreviewConfig?.thumbnailHeight ?: 108
    private val thumbnailWidth = thumbnailPreviewConfig?.thumbnailWidth ?: 192

    /**
     * We should set [keyframeDurationMs] to the same GOP size as in the bitstream
     */
    private val keyframeDurationMs = thumbnailPreviewConfig?.keyframeDurationMs ?: 6000L

    private val isPrefetchRequired = thumbnailPreviewConfig?.isPrefetchRequired ?: true
    /**
     * Whether to delete all sprites present in the disk cache after each session or not.
     */
    private val shouldDeleteFromDiskOnExit = thumbnailPreviewConfig?.shouldDeleteFromDiskOnExit ?: true

    /**
     * List to store pending handlers waiting for the download to complete.
     */
    private val pendingHandlers = Collections.synchronizedList(mutableListOf<Pair<Long, (Bitmap?) -> Unit>>())

    /**
     * URLs being fetched through downloadAndCacheSprite, so a second request for the same sprite
     * waits instead of downloading again. Prefetch jobs are not recorded here.
     */
    private val downloadsInProgressTracker: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    /**
     * The list is synchronized, and compound check-then-modify steps also lock it explicitly.
     */
    private var downloadingJobs = Collections.synchronizedList(mutableListOf<Pair<Job, String>>())

    /**
     * [eachSpriteDurationMs] is actually the duration of the video represented by each sprite, excluding padding.
     */
    private val eachSpriteDurationMs = (noOfColumns * noOfRows * keyframeDurationMs)

    /**
     * [eachSpriteSizeKb] assumes each pixel requires 4 bytes
     */
    private val eachSpriteSizeKb = (thumbnailWidth * thumbnailHeight * noOfColumns * noOfRows * 4)/1024

    private val imageCacheConfig = object : ImageCache.Config {
        override val vmMemoryUsage: Int = 50
        override val diskSpaceUsage: Int = 50
    }

    /**
     * Runs only when the state actually changes. Because the initial value is IDLE, a first
     * assignment of IDLE does nothing. After the scope is cancelled, coroutines launched on it
     * never run.
     */
    private var playbackStateChangeObserver: PlaybackState by Delegates.observable(
            PlaybackState.IDLE
    ) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            when (newValue) {
                PlaybackState.STOPPING, PlaybackState.IDLE -> {
                    if (shouldDeleteFromDiskOnExit) {
                        logger.trace(RemoveAllSpritesMessage)
                    } else {
                        logger.trace(RemoveMemorySpritesMessage)
                    }
                    spriteCache.removeAll(shouldDeleteFromDiskOnExit)
                    // cancel all pending threads
                    coroutineScope.cancel()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Assigned in init only when isRunningUnitTests is false.
     */
    private lateinit var spriteCache: ImageCache

    /**
     * Flag that keeps track of whether the sprites have already been prefetched or not. Set to true in case of prefetching failure to prevent recurring failures in the same player session.
     */
    private var alreadyPrefetchedSprites = false

    init {
        if (!isRunningUnitTests) {
            spriteCache = ImageCache.Factory.createImageCache(appContext, imageCacheConfig)
            // The flag is set before launching, so it stays true even if prefetching fails.
            if (isPrefetchRequired && !alreadyPrefetchedSprites && !isPrefetching) {
                alreadyPrefetchedSprites = true
                coroutineScope.launch(Dispatchers.IO) {
                    // This is set inside the coroutine, so a getThumbnail call made before the
                    // coroutine starts takes the direct download path.
                    isPrefetching = true
                    try {
                        prefetchSprites()
                    } finally {
                        isPrefetching = false
                    }
                }
            }
        }
        logger.trace { "Thumbnail preview initialised" }
        // With the defaults this is 192 * 108 * 100 * 4 / 1024 = 8100 KB.
        logger.trace { "Each sprite needs $eachSpriteSizeKb to be stored" }
    }

    /**
     * Downloads a sprite from the web. If it is already being downloaded, then the [callback] is added to the list of [pendingHandlers] of that sprite.
     */
    private fun downloadAndCacheSprite(position: Long, spriteURL: String, callback: (Bitmap?) -> Unit) {
        logger.trace { "Image not found in cache" }
        if (!downloadsInProgressTracker.contains(spriteURL)) {
            downloadsInProgressTracker.add(spriteURL)
            pendingHandlers.add(Pair(position, callback))
            // Finished jobs are pruned first so they are not counted against the limit.
            removeCompletedDownloads() //to prevent incorrect maxConcurrentThumbnailDownloads limit
            // At the limit, the oldest in-flight download is cancelled to make room.
            limitConcurrentDownloads()
            val downloadJob = coroutineScope.launch(Dispatchers.IO) {
                // background operations
                withContext(Dispatchers.IO) {
                    val compressedImage = try {
                        downloadCompressedSprite(spriteURL)
                    } finally {
                        downloadsInProgressTracker.remove(spriteURL)
                    }
                    spriteCache.addImage(spriteURL, CacheStrategy(compressedImage, CacheUsagePolicy.DISK))
                    fulfillPendingHandlersForSprite(spriteURL)
                }
            }
            synchronized(downloadingJobs) {
                downloadingJobs.add(Pair(downloadJob, spriteURL))
            }
        } else {
            logger.trace { "Sprite download in progress for position $position" }
            pendingHandlers.add(Pair(position, callback))
        }
    }

    /**
     * Downloads the compressed sprite from [spriteURL]. Returns the [ByteArray].
     */
    private suspend fun downloadCompressedSprite(spriteURL: String): ByteArray {
        val compressedImage = withContext(Dispatchers.IO) {
            val bytes = URL(spriteURL).openStream().use {
                it.readBytes()
            }
            bytes
        }
        return compressedImage
    }

    /**
     * Fulfills pending handlers for a downloaded sprite at [spriteURL].
     */
    private suspend fun fulfillPendingHandlersForSprite(spriteURL: String) {
        // If the sprite is not on disk, the queued handlers stay pending.
        val path = spriteCache.getImagePath(ImageRetrieveInfo(spriteURL, ImageType.JPEG, CacheUsagePolicy.DISK)) ?: return
        val fulfillableHandlers = synchronized(pendingHandlers) {
            pendingHandlers.filter { (handlerPosition, _) ->
                getSpriteURLByTimelinePosition(handlerPosition) == spriteURL //check fulfillable
            }.also { pendingHandlers.removeAll(it) }
        }
        fulfillableHandlers.forEach { (handlerPosition, handler) ->
            val thumbnail = getThumbnailFromSprite(path, handlerPosition)
            logger.trace { "Fulfilling pending handler for position $handlerPosition" }
            handler(thumbnail)
        }
    }

    /**
     * Creates a thumbnail at the given [position] in Milliseconds from the sprite present at the [path].
     */
    private suspend fun getThumbnailFromSprite(path: String, position: Long): Bitmap? {
        // Returns null when the calling coroutine has been cancelled.
        if (coroutineContext.isActive) {
            // With the defaults this is 192 * 108 * 4 / 1024 = 81 KB for one decoded tile.
            val jpegSizeKb = (thumbnailWidth * thumbnailHeight * 4)/1024
            return if (hasEnoughMemory(jpegSizeKb)) {
                try {
                    val sprite = Rect()
                    sprite.left = getSpritePositionX(position)
                    sprite.top = getSpritePositionY(position)
                    sprite.right = sprite.left + thumbnailWidth
                    sprite.bottom = sprite.top + thumbnailHeight
                    // API 31 and above use the overload without the isShareable flag.
                    val imgRegionDecoder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        BitmapRegionDecoder.newInstance(path)
                    } else {
                        @Suppress("DEPRECATION") // we use deprecated because the new one is only for Android sdk 31+
                        BitmapRegionDecoder.newInstance(path, false)
                    }
                    val img = imgRegionDecoder!!.decodeRegion(sprite, null)
                    // The decoder is used for a single region, so it is recycled right away to
                    // free its native resources.
                    imgRegionDecoder.recycle()
                    img
                } catch (e: Exception) {
                    logger.trace { "Error occurred in cropping image file for position $position : $e" }
                    null
                }
            } else {
                logger.trace { "Memory not sufficient to decode the image for position $position" }
                null
            }
        }
        return null
    }

    /**
     * Downloads the sprites simultaneously according to the order listed in the [spriteNumbers] list.
     */
    private suspend fun prefetchDynamically(spriteNumbers: List<Long>) {
        var batchNumber = 1 //for logging
        // Sprites are taken in pairs, and each pair is joined before the next starts. Sprites
        // already on disk are skipped.
        for (i in 0..spriteNumbers.size - 1 step 2) {
            val jobsList = mutableListOf<Job>()
            if (isAlreadyInDiskCache(spriteNumbers[i])) {
                logger.trace { "Sprite ${spriteNumbers[i]} already in disk cache" }
            } else {
                jobsList.add(returnDownloadJob(spriteNumbers[i]))
            }
            if (i + 1 < spriteNumbers.size) {
                if (isAlreadyInDiskCache(spriteNumbers[i + 1])) {
                    logger.trace { "Sprite ${spriteNumbers[i + 1]} already in disk cache" }
                } else {
                    jobsList.add(returnDownloadJob(spriteNumbers[i + 1]))
                }
            }
            jobsList.joinAll()
            logger.trace { "Batch $batchNumber finished downloading" }
            batchNumber += 1 //for logging
        }
    }

    /**
     * Downloads the sprites in batches. Unless [isAscendingOrder] is true, sprites are downloaded from the start of the video to the end of the video; otherwise from the end of the video back to the start.
     */
    private suspend fun prefetchSequentially(spriteNumber: Long, isAscendingOrder: Boolean? = false) {
        // This makes quotient + 1 batches. For 7 sprites and a limit of 3, the ascending batches
        // are 1-3, 4-6 and 7.
        val quotient = spriteNumber / maxConcurrentThumbnailDownloads
        // False (the default) walks upward from sprite 1. True or null walks downward from
        // spriteNumber.
        if (isAscendingOrder == false) {
            var currentIndex: Long = 1
            for (batchNumber in 0..quotient) {
                val jobsList = mutableListOf<Job>()
                for (i in currentIndex..currentIndex + maxConcurrentThumbnailDownloads - 1) {//last batch might be slightly inconsistent
                    if (i > spriteNumber) break
                    if (isAlreadyInDiskCache(i)) {
                        logger.trace { "Sprite $i already in disk cache" }
                    } else {
                        jobsList.add(returnDownloadJob(i))
                    }
                }
                jobsList.joinAll()
                logger.trace { "Batch $batchNumber finished downloading" }
                currentIndex += maxConcurrentThumbnailDownloads
            }
        } else {
            var currentIndex = spriteNumber
            for (batchNumber in 0..quotient) {
                val jobsList = mutableListOf<Job>()
                // Each descending batch spans max sprites, matching the step at the end of the
                // loop. With 10 sprites and a limit of 3, the batches are 10..8, 7..5, 4..2 and 1.
                for (i in currentIndex downTo currentIndex - maxConcurrentThumbnailDownloads + 1) {
                    if (i < 1) break
                    if (isAlreadyInDiskCache(i)) {
                        logger.trace { "Sprite $i already in disk cache" }
                    } else {
                        jobsList.add(returnDownloadJob(i))
                    }
                }
                jobsList.joinAll()
                logger.trace { "Batch $batchNumber finished downloading" }
                currentIndex -= maxConcurrentThumbnailDownloads
            }
        }
    }

    /**
     * Prefetches sprites for the entire video. Selects the most optimal method for prefetching based on [playerInitialPositionMs].
     */
    private suspend fun prefetchSprites() {
        // For example, a 1,500,000 ms video with 600,000 ms sprites needs ceil(2.5) = 3 sprites.
        val totalNumberOfSprites = ceil(videoDurationMs.toFloat() / (eachSpriteDurationMs.toFloat())).toLong()
        // Sprite numbers are 1-based.
        val currentSpriteNumber = (playerInitialPositionMs / eachSpriteDurationMs) + 1 //the number determines the order of the sprite in sequence
        // Starting at the first sprite fetches forward and starting at the last fetches backward.
        // Any other start fetches outward from the current sprite.
        when (currentSpriteNumber) {
            1L -> {
                prefetchSequentially(totalNumberOfSprites)
            }
            totalNumberOfSprites -> {
                prefetchSequentially(totalNumberOfSprites, true)
            }
            else -> {
                val spriteNumbers = getDynamicPrefetchingOrder(playerInitialPositionMs, totalNumberOfSprites, eachSpriteDurationMs)
                prefetchDynamically(spriteNumbers)
            }
        }
        logger.trace { "Prefetching sprites for thumbnail preview complete" }
        alreadyPrefetchedSprites = true
        isPrefetching = false
    }

    private fun removeCompletedDownloads() {
        downloadingJobs.removeAll { it.first.isCompleted }
    }

    override suspend fun getThumbnail(positionMs: Long, callback: (Bitmap?) -> Unit) {
        // Only the URL uses the rounded position; with 6000 ms keyframes, 13500 rounds to 12000.
        // Cropping uses the raw position, which the offset calculations floor anyway.
        val spriteURL = getSpriteURLByTimelinePosition(positionMs - (positionMs % keyframeDurationMs)) //whenever computing timestamp, always round down to the nearest multiple of keyframeDurationMS
        if (coroutineContext.isActive) { //if preview is torn down, all coroutines are cancelled.
            val spritePath = spriteCache.getImagePath(ImageRetrieveInfo(spriteURL, ImageType.JPEG, CacheUsagePolicy.DISK))
            if (spritePath == null) { //sprite not present in the cache. Download it.
                if (coroutineContext.isActive) {
                    // Queued callbacks are served when the prefetch job for their sprite calls
                    // fulfillPendingHandlersForSprite.
                    if (!isPrefetching) {
                        downloadAndCacheSprite(positionMs, spriteURL, callback)
                    } else { //prefetching is in progress, so add to pending handlers
                        logger.trace { "Prefetching in progress" }
                        pendingHandlers.add(Pair(positionMs, callback))
                    }
                }
            } else {
                if (coroutineContext.isActive) {
                    logger.trace { "Getting jpeg image from disk cache" }
                    val croppedBitmap = getThumbnailFromSprite(spritePath, positionMs)
                    callback(croppedBitmap)
                }
            }
        }
    }

    /**
     * Gives the URL of the required sprite for [spriteNumber] from [endpointURL]. Use [getSpriteURLByTimelinePosition] if you have the [positionMs].
     */
    private fun getSpriteURLBySpriteNumber(spriteNumber: Long): String {
        // Every occurrence of "~index~" is replaced with the 1-based sprite number.
        return endpointURL.replace("~index~", spriteNumber.toString())
    }

    /**
     * Gives the URL of the required sprite image from [endpointURL] for the given [positionMs].
     */
    private fun getSpriteURLByTimelinePosition(positionMs: Long): String {
        // For example, 650,000 ms / 600,000 + 1 gives sprite 2.
        val posn = if (positionMs == videoDurationMs) videoDurationMs - 10 else positionMs //stay within the last sprite at the very end
        val spriteNumber: Long = (posn / eachSpriteDurationMs) + 1
        return getSpriteURLBySpriteNumber(spriteNumber)
    }

    /**
     * Checks if there is enough memory to create bitmap of [requiredSizeInKb].
     */
    private fun hasEnoughMemory(requiredSizeInKb: Int): Boolean {
        // Used heap is compared against the VM heap limit, both in KB.
        val usedMem = ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L).toInt()
        val maxMem = (Runtime.getRuntime().maxMemory() / 1024L).toInt()
        val maxAvailableMem = (maxMem - usedMem)
        logger.trace { "Maximum available memory: $maxAvailableMem" }
        logger.trace { "Required memory: $requiredSizeInKb" }
        return requiredSizeInKb < maxAvailableMem
    }

    /**
     * Checks if sprite number [spriteNum] is already cached in the disk
     */
    private fun isAlreadyInDiskCache(spriteNum: Long): Boolean {
        val spriteURL = getSpriteURLBySpriteNumber(spriteNum)
        spriteCache.getImage(ImageRetrieveInfo(spriteURL, ImageType.JPEG, CacheUsagePolicy.DISK)) ?: return false
        return true
    }

    /**
     * Removes the oldest job if maximum number of concurrent downloads are exceeded
     */
    private fun limitConcurrentDownloads() {
        // At most one job is evicted per call.
        synchronized(downloadingJobs) {
            if (downloadingJobs.size >= maxConcurrentThumbnailDownloads) {
                downloadingJobs[0].first.cancel()
                downloadsInProgressTracker.remove(downloadingJobs[0].second)
                downloadingJobs.removeAt(0)
            }
        }
    }

    /**
     * If addImage fails, pending handlers for this sprite are not run.
     */
    private fun returnDownloadJob(spriteNumber: Long): Job {
        val spriteURL = getSpriteURLBySpriteNumber(spriteNumber)
        return coroutineScope.launch(Dispatchers.IO) {
            val compressedImage = downloadCompressedSprite(spriteURL)
            logger.trace { "Downloading sprite $spriteURL" }
            if (!spriteCache.addImage(spriteURL, CacheStrategy(compressedImage, CacheUsagePolicy.DISK))) {
                logger.error { "No image added to cache" }
                return@launch
            }
            fulfillPendingHandlersForSprite(spriteURL)
            logger.trace { "Added sprite $spriteNumber to cache" }
        }
    }

    /**
     * Calculates the order in which the sprites are to be downloaded dynamically for optimal fulfillment of pending handlers.
     */
    @VisibleForTesting internal fun getDynamicPrefetchingOrder(playerInitialPosition: Long, numberOfSprites: Long, eachSpriteDuration: Long): List<Long> {
        // For example, a start in sprite 3 of 5 gives [3, 4, 2, 5, 1]. Once one side runs out,
        // that side continues from the opposite end of the video.
        val currentSpriteNumber = (playerInitialPosition / eachSpriteDuration) + 1 //the number determines the order of the sprite in sequence

        val dynamicOrderSpriteNumbers = mutableListOf(currentSpriteNumber)
        var upperPointer: Long = 1 //pointer for upper part of sequence
        var lowerPointer: Long = 1
        var upperPointerComplete = false
        var lowerPointerComplete = false

        while (true) {
            // The loop stops when the list length reaches numberOfSprites; the check runs after
            // each addition.
            if (dynamicOrderSpriteNumbers.size >= numberOfSprites.toInt()) {
                break
            }

            //upper part of the sequence
            if (!upperPointerComplete && currentSpriteNumber + upperPointer <= numberOfSprites) { // downloading sprites in increasing/ascending order
                dynamicOrderSpriteNumbers.add(currentSpriteNumber + upperPointer)
            } else {
                if (!upperPointerComplete) { //if sprites are being downloaded in ascending order
                    upperPointer = 1
                    upperPointerComplete = true
                }
                // With upperPointer reset to 1, the upper side continues from sprite 1.
                dynamicOrderSpriteNumbers.add(upperPointer) //wrapping around to the start of the video
            }
            if (dynamicOrderSpriteNumbers.size >= numberOfSprites.toInt()) {
                break
            }

            //lower part of the sequence
            val nextLowerSprite = currentSpriteNumber - lowerPointer
            if (!lowerPointerComplete && nextLowerSprite > 0) { // downloading sprites in decreasing/descending order
                dynamicOrderSpriteNumbers.add(nextLowerSprite)
            } else {
                if (!lowerPointerComplete) { //if sprites are being downloaded in descending order
                    lowerPointerComplete = true
                    lowerPointer = 0
                }
                // With lowerPointer reset to 0, the lower side continues from the last sprite.
                dynamicOrderSpriteNumbers.add(numberOfSprites - lowerPointer) //starting downloading from back to front
            }
            upperPointer += 1
            lowerPointer += 1
        }
        return dynamicOrderSpriteNumbers
    }

    /**
     * @return Returns x offset of sprite image at the given [position].
     */
    @VisibleForTesting internal fun getSpritePositionX(position: Long): Int {
        // A position exactly at the end of the video maps one keyframe past the grid, so it steps
        // back 10 ms to stay on the last tile.
        val posn = if (position == videoDurationMs) videoDurationMs - 10 else position //subtracting 10 ms so as to not enter the next sprite if it exists
        val keyframeStartPosn = posn / keyframeDurationMs
        // This sprite index is 0-based, unlike the URL numbering.
        val spriteNumber: Int = (keyframeStartPosn / noOfColumns / noOfRows).toInt()
        val offset = spriteNumber * eachSpriteDurationMs
        val currentPositionKeyframeNumber = ((posn - offset) / keyframeDurationMs).toInt()
        // For example, with the defaults, 1,290,000 ms is keyframe 215 in sprite index 2, which is
        // keyframe 15 inside that sprite. That gives column 5, so x = 960.
        val offsetXWithinSprite = (currentPositionKeyframeNumber % noOfColumns)
        return thumbnailWidth * offsetXWithinSprite
    }

    /**
     * @return Returns y offset of sprite image at the given [position].
     */
    @VisibleForTesting internal fun getSpritePositionY(position: Long): Int {
        val posn = if (position == videoDurationMs) videoDurationMs - 10 else position
        val keyframeStartPosn = posn / keyframeDurationMs
        val spriteNumber: Int = (keyframeStartPosn / noOfColumns / noOfRows).toInt()
        val offset = spriteNumber * eachSpriteDurationMs
        val currentPositionKeyframeNumber: Int = ((posn - offset) / keyframeDurationMs).toInt()
        // With the same example, keyframe 15 gives row 1, so y = 108.
        val offsetYWithinSprite = (currentPositionKeyframeNumber / noOfColumns)
        return thumbnailHeight * offsetYWithinSprite
    }
}
