package com.ixletor.vstb7.cache

import android.content.Context
import com.ixletor.vstb7.cache.internal.CompositeImageCache

public interface ImageCache {

  public interface Config {
    public val vmMemoryUsage: Int?
    public val diskSpaceUsage: Int?
  }

  public enum class CacheUsagePolicy {
    /**
     * Cache the image in memory
     */
    MEMORY,

    /**
     * Cache the image on disk
     */
    DISK
  }

  public enum class ImageType {
    BITMAP,
    JPEG
  }

  /**
   * Caches the provided image
   *
   * @param imageUrl uniquely identifies the content and caches it under this
   * @param cacheStrategy instructs on how to cache this image.
   *
   * @return whether the caching was successful.
   */
  public fun addImage(imageUrl: String, cacheStrategy: CacheStrategy): Boolean

  public fun addImageBatch(cacheStrategies: List<Pair<String, CacheStrategy>>)

  public fun getImage(imageRetrieveInfo: ImageRetrieveInfo): ImageElement?

  public fun getImagePath(imageRetrieveInfo: ImageRetrieveInfo): String?

  public fun removeAll(shouldDeleteFromDiskOnExit: Boolean? = true)

  public class Factory {
    public companion object {
      /**
       * cacheConfig is nullable, but passing null explicitly throws a NullPointerException at !!.
       * Omitting it uses DefaultConfig instead.
       */
      public fun createImageCache(
          applicationContext: Context,
          cacheConfig: Config? = DefaultConfig()
        ): ImageCache = CompositeImageCache(applicationContext, cacheConfig!!)
    }
  }
}
