package com.ixletor.playback

/**
 * Log tag shared by the playback helpers, such as buildVodAdsPlayer.
 */
const val MODULE_NAME = "QpNxgPlayer"
