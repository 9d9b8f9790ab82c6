/*
 * Holds three millisecond offsets relative to the content, each defaulting to zero.
 */
package com.ixletor.vstb7.player.ad

data class ContentTimeline(
    val timeOffsetBeforeContentStartMs: Long = 0L,
    val timeOffsetInContentMs: Long = 0L,
    val timeOffsetAfterContentEndMs: Long = 0L
)
