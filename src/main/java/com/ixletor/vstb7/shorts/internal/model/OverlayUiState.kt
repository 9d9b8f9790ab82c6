/*
 * Overlay flags; both default to false when not given.
 */
package com.ixletor.vstb7.shorts.internal.model

data class OverlayUiState(
    val isFavorite: Boolean = false,
    val isMuted: Boolean = false,
)
