@file:JvmName("MediaTailorConfigurationKt")

package com.ixletor.vstb7.player.ad.mediatailor

/**
 * Default tracking API interval in ms
 */
const val DEFAULT_TRACKING_API_INTERVAL_MS = 10000L
