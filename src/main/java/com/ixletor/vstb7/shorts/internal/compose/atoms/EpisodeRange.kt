package com.ixletor.vstb7.shorts.internal.compose.atoms

/**
 * A tab of the episode selector: the episodes from [start] to [end], both included. The tab shows
 * its text, for example "51-100".
 */
internal data class EpisodeRange(
    val start: Int,
    val end: Int,
) {
    override fun toString(): String = "$start-$end"
}
