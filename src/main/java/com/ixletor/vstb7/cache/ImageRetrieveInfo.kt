/*
 * Identifies a cached image by URL, expected type and cache location.
 */
package com.ixletor.vstb7.cache

public data class ImageRetrieveInfo(
  val imageUrl: String,
  val imageType: ImageCache.ImageType,
  val cacheUsagePolicy: ImageCache.CacheUsagePolicy
)
