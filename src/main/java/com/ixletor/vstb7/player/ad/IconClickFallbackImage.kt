package com.ixletor.vstb7.player.ad

/**
 * The image a VAST icon click falls back to (see [Extensions.clickFallbackImages]).
 */
class IconClickFallbackImage
