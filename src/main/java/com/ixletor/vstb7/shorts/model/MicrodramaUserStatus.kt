/*
 * Carries a single per-user flag recording whether the microdrama is favorited.
 */
package com.ixletor.vstb7.shorts.model

data class MicrodramaUserStatus(
    val isFavorite: Boolean
)
