package com.ixletor.vstb7.player.ad.brightcove.internal

/**
 * Seek adjustment value, declared Long so Long arithmetic needs no conversion.
 */
const val SEEK_ADJUST_VALUE = 1000L
