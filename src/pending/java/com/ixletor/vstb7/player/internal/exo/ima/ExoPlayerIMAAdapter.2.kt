package com.ixletor.vstb7.player.internal.exo.ima

/**
 * Undetermined language
 */
private const val UNDETERMINED_LANGUAGE = "und"
