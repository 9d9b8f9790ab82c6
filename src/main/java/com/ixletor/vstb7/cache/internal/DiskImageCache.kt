package com.ixletor.vstb7.cache.internal

import android.content.Context
import android.graphics.Bitmap
import com.ixletor.vstb7.cache.BitmapInfo
import com.ixletor.vstb7.internal.FoundationInternals
import com.ixletor.vstb7.util.computeDiskCacheDir
import com.ixletor.vstb7.util.getCacheQuota
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class DiskImageCache(
    private val applicationContext: Context,
    private val diskSpaceUsage: Int?
) {

    /**
     * Only exceptions thrown inside the launched write coroutines reach this handler. Failures in
     * the calling thread are caught in each method.
     */
    private val errorHandler =
        CoroutineExceptionHandler { _, exception ->
            FoundationInternals.logger.error {
                "Error occurred in DiskImageCache: $exception Please check if you have the necessary permissions to read/write into the disk storage."
            }
        }

    private lateinit var diskCacheDir: File
    /**
     * Reading this before assignment throws IllegalStateException. It is assigned only when
     * getCacheQuota returns a value, and hasFreeSpace reads it.
     */
    private var initialCacheSizeKB: Int by Delegates.notNull()
    /**
     * SupervisorJob keeps one failed write from cancelling the other pending writes in this scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + errorHandler)

    init {
        initializeDiskCache()
    }

    class Config {
        companion object {
            const val DISK_CACHE_THUMBNAIL_SUBDIR: String = "thumbnails"
            const val RADIX: Int = 16
            const val GENERATE_CACHE_KEY_ALGORITHM: String = "MD5"
            const val MAX_DISK_SPACE_USAGE_FACTOR: Int = 100
            const val DEFAULT_DISK_SPACE_USAGE: Int = 2
        }
    }

    /**
     * Generates the cache key for an image url.
     *
     * @param imageUrl url of the image
     * @return hexadecimal MD5 hash of the url
     */
    private fun generateCacheKey(imageUrl: String): String {
        val messageDigest: MessageDigest =
            MessageDigest.getInstance(Config.GENERATE_CACHE_KEY_ALGORITHM)
        // UTF-8 is fixed so the same URL maps to the same key on every device.
        val bytes = imageUrl.toByteArray(StandardCharsets.UTF_8)
        val digestBytes = messageDigest.digest(bytes)
        // Signum 1 reads the digest as a positive number. toString(16) drops leading zero digits,
        // so a key can be shorter than 32 characters.
        return BigInteger(1, digestBytes).toString(Config.RADIX)
    }

    private fun hasFreeSpace(requiredStorageSpaceKB: Long): Boolean {
        var cacheThumbnailSizeKB: Long
        try {
            // A null listing (directory missing or unreadable) counts as an empty cache.
            val folderSize: Long = diskCacheDir.listFiles()?.sumOf { file ->
                file.length().also { fileSize ->
                    FoundationInternals.logger.trace { "File size in bytes: $fileSize" }
                }
            } ?: 0L;
            cacheThumbnailSizeKB = folderSize / 1024
            // The budget is the limit minus the current size of every file in the directory, in
            // whole KB. With a 2000 KB limit and 1900 KB of files, only images up to 100 KB fit.
            return ((initialCacheSizeKB - cacheThumbnailSizeKB) >= requiredStorageSpaceKB)
        } catch (exception: IOException) {
            FoundationInternals.logger.trace { exception.toString() }
            return false
        } catch (exception: IllegalStateException) {
            FoundationInternals.logger.trace { exception.toString() }
            return false
        }
    }

    /**
     * Initializes the disk cache depending on the amount of Disk space allocated
     * for cache.
     */
    private fun initializeDiskCache() {
        diskCacheDir = computeDiskCacheDir(applicationContext, Config.DISK_CACHE_THUMBNAIL_SUBDIR)
        val availableSpaceInBytes: Long? = getCacheQuota(applicationContext, diskCacheDir)
        if (availableSpaceInBytes != null) {
            // The byte quota is converted to whole KB as an Int, the unit used for every size
            // comparison in this class.
            val availableSpaceInKB: Int = (availableSpaceInBytes / 1024).toInt()
            // Without a positive diskSpaceUsage the cache may use half of the quota reported for
            // the directory.
            var maxDiskCacheSize: Int = availableSpaceInKB / 2
            diskSpaceUsage?.let {
                if (it > 0) {
                    maxDiskCacheSize =
                        (availableSpaceInKB.toLong() * it / Config.MAX_DISK_SPACE_USAGE_FACTOR).toInt()
                }
            }
            initialCacheSizeKB = maxDiskCacheSize
            FoundationInternals.logger.trace { "Initial Disk Cache Size (KB): $initialCacheSizeKB" }
        } else {
            FoundationInternals.logger.trace { "Failed to initialize DiskImageCache" }
        }
    }

    /**
     * Adds the image to the disk cache but only if enough disk space is available.
     * @param imageUrl url of the image to be stored.
     * @param bitmapInfo To be stored into the cache.
     * @return true if image is successfully added to cache, false otherwise.
     */
    fun addBitmapImage(imageUrl: String, bitmapInfo: BitmapInfo): Boolean {
        var saveComplete = false;
        val cacheKey = generateCacheKey(imageUrl)
        // Truncating division means a bitmap under 1024 bytes needs 0 KB of budget.
        val imageSizeKB = (bitmapInfo.bitmap.byteCount / 1024).toLong()
        try {
            if (hasFreeSpace(imageSizeKB)) {
                if (diskCacheDir.listFiles()?.any { it.name.contains(cacheKey) } == true) {
                    FoundationInternals.logger
                        .trace { "Image $imageUrl already in cache" }
                    return true
                }
                // The image is written to a temp file whose name lacks the key, then renamed to the
                // key followed by that temp name. That is why lookups match with contains(cacheKey)
                // rather than with the exact name.
                val imageFile: File = File.createTempFile("part", null, diskCacheDir)
                // The write runs asynchronously on the IO dispatcher, so true means only that the
                // file was created and the write was scheduled. A write failure reaches
                // errorHandler, not the catch below.
                coroutineScope.launch {
                    try {
                        val written = FileOutputStream(imageFile).use { fileOutPutStream ->
                            val compressed = bitmapInfo.bitmap.compress(
                                bitmapInfo.compressFormat,
                                bitmapInfo.quality,
                                fileOutPutStream
                            )
                            fileOutPutStream.flush()
                            compressed
                        }
                        if (!written ||
                            !imageFile.renameTo(File(diskCacheDir, cacheKey + imageFile.name))
                        ) {
                            imageFile.delete()
                        }
                    } catch (exception: Exception) {
                        imageFile.delete()
                        throw exception
                    }
                }
                saveComplete = true
            } else {
                FoundationInternals.logger
                    .trace { "Not enough space to cache an image with URL: $imageUrl" }
            }
        } catch (exception: IOException) {
            FoundationInternals.logger.trace { exception.toString() }
        }

        return saveComplete
    }

    fun addJPEGImage(imageUrl: String, image: ByteArray): Boolean {
        var saveComplete = false;
        val cacheKey = generateCacheKey(imageUrl)
        val imageSizeKB = (image.size / 1024).toLong()
        try {
            if (hasFreeSpace(imageSizeKB)) {

                // An existing file whose name contains the key counts as cached, and the method
                // returns true without writing. addBitmapImage makes the same check.
                val imageFiles: Array<File>? = diskCacheDir.listFiles()
                imageFiles?.forEach { imageFile ->
                    if (imageFile.name.contains(cacheKey)) {
                        FoundationInternals.logger
                            .trace { "Image $imageUrl already in cache" }
                        return@addJPEGImage true
                    }

                }

                val imageFile = File.createTempFile(cacheKey, null, diskCacheDir)
                coroutineScope.launch {
                    FileOutputStream(imageFile).use { fileOutPutStream ->
                        fileOutPutStream.write(image)
                        fileOutPutStream.flush()
                    }
                }
                saveComplete = true

            } else {
                FoundationInternals.logger
                    .error { "Not enough space to cache an image with URL: $imageUrl" }
            }
        } catch (exception: IOException) {
            FoundationInternals.logger.trace { exception.toString() }
        }

        return saveComplete
    }

    /**
     * Gets the image which is stored in the disk cache.
     * @param imageUrl url of the image which needs to be retrieved from the disk cache
     * @returns the decoded image bitmap if it is present in the disk cache otherwise null
     */
    fun getBitmapImage(imageUrl: String): Bitmap? {
        val cacheKey: String = generateCacheKey(imageUrl)
        var image: Bitmap? = null
        var imageFile: File?
        try {
            val imageFiles: Array<File>? = diskCacheDir.listFiles()
            if (imageFiles != null && imageFiles.isNotEmpty()) {
                // find returns the first matching file in listFiles order, which is unspecified
                // when several files contain the key.
                imageFile = imageFiles.find { file ->
                    file.name.contains(cacheKey)
                }
                image = imageFile?.let { file ->
                    FileInputStream(file).use { stream -> BitmapFactory.decodeStream(stream) }
                }
                if (image == null) {
                    FoundationInternals.logger
                        .trace { "No Image corresponding to $imageUrl found in the cache" }
                }
            } else {
                FoundationInternals.logger
                    .trace { "No Image corresponding to $imageUrl found in the cache" }
            }
            if (imageFiles != null && image == null) {
                FoundationInternals.logger
                    .trace { "No Image corresponding to $imageUrl found in the cache" }
            }
        } catch (exception: IOException) {
            FoundationInternals.logger.trace { exception.toString() }
        }

        return image
    }

    /**
     * Gets the path of the image which is stored in the disk cache.
     * @param imageUrl url of the image which needs to be retrieved from the disk cache
     * @returns the absolute path of the cached image if it is present in the disk cache otherwise null
     */
    fun getImagePath(imageUrl: String): String? {
        val cacheKey: String = generateCacheKey(imageUrl)
        val imageFiles: Array<File>? = diskCacheDir.listFiles()
        var path: String? = null
        try {
            if (imageFiles != null && imageFiles.isNotEmpty()) {
                val imageFile = imageFiles.find { file ->
                    file.name.contains(cacheKey)
                }

                path = imageFile?.absolutePath
                if (path == null) {
                    FoundationInternals.logger
                        .trace { "No Image corresponding to $imageUrl found in the cache" }
                }
            } else {
                FoundationInternals.logger
                    .trace { "No Image corresponding to $imageUrl found in the cache" }
            }
            if (imageFiles != null && path == null) {
                FoundationInternals.logger
                    .trace { "No Image corresponding to $imageUrl found in the cache" }
            }
        } catch (exception: IOException) {
            FoundationInternals.logger.trace { exception.toString() }
        }

        return path
    }

    /**
     * Gets the image which is stored in the disk cache.
     * @param imageUrl url of the image which needs to be retrieved from the disk cache
     * @returns the image bytes if it is present in the disk cache otherwise null
     */
    fun getJPEGImage(imageUrl: String): ByteArray? {
        val cacheKey: String = generateCacheKey(imageUrl)
        var image: ByteArray? = null
        var imageFile: File?
        try {
            val imageFiles: Array<File>? = diskCacheDir.listFiles()
            if (imageFiles != null && imageFiles.isNotEmpty()) {
                imageFile = imageFiles.find { file ->
                    file.name.contains(cacheKey)
                }
                image = imageFile?.let { file -> file.readBytes() }
                if (image == null) {
                    FoundationInternals.logger
                        .trace { "No Image corresponding to $imageUrl found in the cache" }
                }
            } else {
                FoundationInternals.logger
                    .trace { "No Image corresponding to $imageUrl found in the cache" }
            }
            if (imageFiles != null && image == null) {
                FoundationInternals.logger
                    .trace { "No Image corresponding to $imageUrl found in the cache" }
            }
        } catch (exception: IOException) {
            FoundationInternals.logger.trace { exception.toString() }
        }

        return image
    }

    /**
     * Removes all images from cache.
     */
    fun removeAll() {
        // deleteRecursively also removes the directory itself, so it is created again afterwards.
        if (diskCacheDir.deleteRecursively() && diskCacheDir.mkdirs()) {
            FoundationInternals.logger.trace { "Cleared all thumbnails from disk cache" }
        } else {
            FoundationInternals.logger.error { "Unable to clear all thumbnails from disk cache." }
        }
    }
}
