/*
 * Routes image storage and lookup to one of two backing caches, an in-memory one and a disk one,
 * picked per call by the caller's usage policy. Adds branch first on the runtime type of the
 * payload (BitmapInfo or ByteArray) and then on the policy, so each add targets exactly one cache
 * and nothing is copied between them. Lookups branch on policy and then on the requested image
 * type, while path lookups go to the disk cache alone. Both caches are built once at construction,
 * and clearing always empties memory but empties disk only on request.
 */
package com.ixletor.vstb7.cache.internal

import android.content.Context
import com.ixletor.vstb7.cache.BitmapInfo
import com.ixletor.vstb7.cache.CacheStrategy
import com.ixletor.vstb7.cache.ImageCache
import com.ixletor.vstb7.cache.ImageRetrieveInfo
import com.ixletor.vstb7.internal.FoundationInternals

/**
 * Implementation of the [ImageCache] interface that orchestrates between the disk and memory
 * caching strategies.
 */
internal class CompositeImageCache(applicationContext: Context, cacheConfig: ImageCache.Config) :
    ImageCache {

    /**
     * Both backing caches are created with the config's limits when this object is constructed and
     * are kept for its whole lifetime; every method below reaches them only through these two
     * fields.
     */
    private val inMemoryCache = InMemoryImageCache(vmMemoryUsage = cacheConfig.vmMemoryUsage)
    private val diskCache = DiskImageCache(
        applicationContext = applicationContext,
        diskSpaceUsage = cacheConfig.diskSpaceUsage
    )

    /**
     * Returns whatever the chosen backing cache reports for the add; a payload that is neither
     * BitmapInfo nor ByteArray yields false without touching either cache.
     */
    override fun addImage(imageUrl: String, cacheStrategy: CacheStrategy): Boolean {

        // Every branch of the when below assigns this exactly once, so a new policy or payload
        // type needs its own assignment here for the code to compile.
        val addedToCache: Boolean

        when (cacheStrategy.image) {
            is BitmapInfo -> {
                when (cacheStrategy.cacheUsagePolicy) {
                    ImageCache.CacheUsagePolicy.MEMORY -> {
                        addedToCache = inMemoryCache.addBitmapImage(
                            imageUrl = imageUrl,
                            bitmapInfo = cacheStrategy.image as BitmapInfo
                        )
                    }
                    ImageCache.CacheUsagePolicy.DISK -> {
                        addedToCache = diskCache.addBitmapImage(
                            imageUrl = imageUrl,
                            bitmapInfo = cacheStrategy.image as BitmapInfo
                        )
                    }
                }
            }

            is ByteArray -> {
                when (cacheStrategy.cacheUsagePolicy) {
                    ImageCache.CacheUsagePolicy.MEMORY -> {
                        addedToCache = inMemoryCache.addJPEGImage(
                            imageUrl = imageUrl,
                            image = cacheStrategy.image as ByteArray
                        )
                    }
                    ImageCache.CacheUsagePolicy.DISK -> {
                        addedToCache = diskCache.addJPEGImage(
                            imageUrl = imageUrl,
                            image = cacheStrategy.image as ByteArray
                        )
                    }
                }
            }

            else -> {
                // An unsupported payload logs two warnings, this one and the "not added" warning
                // after the when.
                addedToCache = false
                FoundationInternals.logger.warn { "Invalid image type, cannot add to cache" }
            }
        }

        // Success is logged at trace level and failure at warn level, keyed by the URL.
        FoundationInternals.logger.run {
            if (addedToCache) {
                trace { "Image $imageUrl added to cache" }
            } else {
                warn { "Image $imageUrl not added to cache" }
            }
        }

        return addedToCache

    }

    /**
     * Applies the same type-then-policy routing as addImage to each pair in list order, with the
     * first element as URL and the second as strategy, but drops every backing cache result and
     * logs only unsupported payload types. A URL that appears twice is simply added twice, with
     * the outcome left to the backing cache.
     */
    override fun addImageBatch(cacheStrategies: List<Pair<String, CacheStrategy>>) {

        cacheStrategies.forEach {

            when (it.second.image) {
                is BitmapInfo -> {
                    when (it.second.cacheUsagePolicy) {
                        ImageCache.CacheUsagePolicy.MEMORY -> {
                            inMemoryCache.addBitmapImage(
                                imageUrl = it.first,
                                bitmapInfo = it.second.image as BitmapInfo
                            )
                        }
                        ImageCache.CacheUsagePolicy.DISK -> {
                            diskCache.addBitmapImage(
                                imageUrl = it.first,
                                bitmapInfo = it.second.image as BitmapInfo
                            )
                        }
                    }
                }

                is ByteArray -> {
                    when (it.second.cacheUsagePolicy) {
                        ImageCache.CacheUsagePolicy.MEMORY -> {
                            inMemoryCache.addJPEGImage(
                                imageUrl = it.first,
                                image = it.second.image as ByteArray
                            )
                        }
                        ImageCache.CacheUsagePolicy.DISK -> {
                            diskCache.addJPEGImage(
                                imageUrl = it.first,
                                image = it.second.image as ByteArray
                            )
                        }
                    }
                }

                else -> {
                    FoundationInternals.logger.warn { "Invalid image type, cannot add to cache" }
                }
            }

        }

    }

    /**
     * The result type depends on imageType, so callers must cast it themselves; whatever the
     * backing cache returns, null included, is passed through unchanged.
     */
    override fun getImage(imageRetrieveInfo: ImageRetrieveInfo): Any? {
        return when (imageRetrieveInfo.cacheUsagePolicy) {
            ImageCache.CacheUsagePolicy.MEMORY -> {
                when (imageRetrieveInfo.imageType) {
                    ImageCache.ImageType.BITMAP -> inMemoryCache.getBitmapImage(
                        imageRetrieveInfo.imageUrl
                    )
                    ImageCache.ImageType.JPEG -> inMemoryCache.getJPEGImage(imageRetrieveInfo.imageUrl)
                }
            }
            ImageCache.CacheUsagePolicy.DISK -> {
                when (imageRetrieveInfo.imageType) {
                    ImageCache.ImageType.BITMAP -> diskCache.getBitmapImage(
                        imageRetrieveInfo.imageUrl
                    )
                    ImageCache.ImageType.JPEG -> diskCache.getJPEGImage(imageRetrieveInfo.imageUrl)
                }
            }
        }
    }

    /**
     * Uses only the URL and ignores the policy and image type, so an image added with the MEMORY
     * policy is still looked up in the disk cache here.
     */
    override fun getImagePath(imageRetrieveInfo: ImageRetrieveInfo): String? {
        return diskCache.getImagePath(imageRetrieveInfo.imageUrl)
    }

    /**
     * Memory is always cleared, but disk contents are removed only when the flag is exactly true;
     * null and false both keep them.
     */
    override fun removeAll(shouldDeleteFromDiskOnExit: Boolean?) {

        inMemoryCache.removeAll()

        if (shouldDeleteFromDiskOnExit == true) {
            diskCache.removeAll()
            FoundationInternals.logger.trace { "Cleared both memory and disk cache." }
        } else {
            FoundationInternals.logger.trace { "Cleared only memory cache." }
        }

    }

    /**
     * Byte multipliers for unit conversion: 1024 * 1024 = 1,048,576 bytes per megabyte and 1024
     * bytes per kilobyte, so 5 MB is 5,242,880 bytes.
     */
    internal companion object {

        const val BT_MB_CONVERSION_FACTOR = 1024 * 1024
        const val BT_KB_CONVERSION_FACTOR = 1024

    }

}
