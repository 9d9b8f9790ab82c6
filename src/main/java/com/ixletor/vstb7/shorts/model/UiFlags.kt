/*
 * Two visibility switches that default to true, so an omitted flag leaves its element shown.
 */
package com.ixletor.vstb7.shorts.model

data class UiFlags(
    val showEpisodeSelector: Boolean = true,
    val showProgressBar: Boolean = true
)
