package com.ixletor.vstb7.player.ima.internal.sdk

internal const val SEEK_ADJUST_VALUE: Long = 1000
/**
 * TXXX is the ID3 frame identifier for user-defined text.
 */
internal const val TEXT_META_TAG_ID = "TXXX"
