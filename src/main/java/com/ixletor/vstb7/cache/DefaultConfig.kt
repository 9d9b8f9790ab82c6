/*
 * Default cache configuration that sets both memory and disk usage to 50.
 */
package com.ixletor.vstb7.cache

public data class DefaultConfig(
  override val vmMemoryUsage: Int? = 50,
  override val diskSpaceUsage: Int? = 50
): ImageCache.Config
