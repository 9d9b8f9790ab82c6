/*
 * Keeps decoded bitmaps and raw JPEG byte arrays in two separate LRU caches, both keyed by image
 * URL and both sized once at construction from the VM's maximum heap. The add methods store or
 * replace the entry for a URL and always return true. The get methods return null on a miss or
 * after eviction, and removeAll empties both caches.
 */
package com.ixletor.vstb7.cache.internal

import android.graphics.Bitmap
import android.util.LruCache
import com.ixletor.vstb7.cache.BitmapInfo
import com.ixletor.vstb7.internal.FoundationInternals
import kotlin.properties.Delegates

internal class InMemoryImageCache(
    private val vmMemoryUsage: Int?
) {

    public class Config {
        companion object {
            internal const val DEFAULT_VM_MEMORY_USAGE: Int = 2
            internal const val MAX_VM_MEMORY_USAGE_FACTOR = 100
        }
    }

    private var initialCacheSizeKB: Int by Delegates.notNull<Int>()
    private lateinit var byteArrayCache : LruCache<String, ByteArray>
    private lateinit var bitmapCache: LruCache<String, Bitmap>

    init {
        initializeCache()
    }

    private fun initializeCache() {

        val maxMemory = Runtime.getRuntime().maxMemory() / 1024
//Use the maximum memory allocated to the VM divided by a specific fraction (controlled by vmMemoryUsage integer property)

        var calculatedCacheSize = (maxMemory / 2).toInt()

        // A null or non-positive vmMemoryUsage keeps half the heap; otherwise the divisor is 100 /
        // vmMemoryUsage in integer division, so 25 gives a quarter and 30 gives 100 / 30 = 3, a
        // third.
        this.vmMemoryUsage?.let {
            if(it > 0) {
                calculatedCacheSize = (maxMemory / (Config.MAX_VM_MEMORY_USAGE_FACTOR / it)).toInt()
            }
        }

        initialCacheSizeKB = calculatedCacheSize

        FoundationInternals.logger.trace { "Initial InMemory Cache Size (KB): " + initialCacheSizeKB }

        // sizeOf reports kilobytes so entry sizes share the unit of initialCacheSizeKB, and each
        // cache gets that full amount on its own.
        bitmapCache = object : LruCache<String, Bitmap>(initialCacheSizeKB) {
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                return bitmap.byteCount / 1024
            }
        }

        byteArrayCache = object : LruCache<String, ByteArray>(initialCacheSizeKB) {
            override fun sizeOf(key: String?, byteArray: ByteArray): Int {
                return byteArray.size / 1024
            }
        }
    }

    fun addBitmapImage(imageUrl: String, bitmapInfo: BitmapInfo): Boolean {
        bitmapCache.put(imageUrl, bitmapInfo.bitmap)
        return true
    }

    fun addJPEGImage(imageUrl: String, image: ByteArray): Boolean {
        byteArrayCache.put(imageUrl, image)
        return true
    }

    fun getBitmapImage(imageUrl: String): Bitmap? {
        return bitmapCache.get(imageUrl)
    }

    fun getJPEGImage(imageUrl: String): ByteArray? {
        return byteArrayCache.get(imageUrl)
    }

    fun removeAll(){
        bitmapCache.evictAll()
        byteArrayCache.evictAll()
    }
}
