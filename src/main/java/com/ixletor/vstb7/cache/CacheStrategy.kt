package com.ixletor.vstb7.cache

/**
 * Any object that holds the image.
 */
public typealias ImageElement = Any

/**
 * The image may be any object; the policy says which tier stores it.
 */
public data class CacheStrategy(
  val image: ImageElement,
  val cacheUsagePolicy: ImageCache.CacheUsagePolicy
)
