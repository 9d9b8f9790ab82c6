/*
 * Carries a single per-user flag that records whether the series is marked as a favorite.
 */
package com.ixletor.model

data class MicrodramaUserStatusPayload(
    val isFavorite: Boolean
)
