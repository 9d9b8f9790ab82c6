/*
 * Keeps an overlay's favorite and muted flags in one Compose state, starting from the
 * constructor's favorite value with muting off.
 */
package com.ixletor.vstb7.shorts.internal.compose.viewModel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.ixletor.vstb7.shorts.internal.model.OverlayUiState

class OverlayViewModel(val isFavorite: Boolean) : ViewModel() {
    private val _overlayStates = mutableStateOf(
        OverlayUiState(
            isFavorite = isFavorite,
            isMuted = false
        )
    )

    /**
     * Each read builds a new derived state that wraps the same MutableState, so callers read its
     * inner value.
     */
    val overlayState: State<MutableState<OverlayUiState>>
        get() = derivedStateOf { _overlayStates }

    fun updateFavorite(isFavorite: Boolean) {
        // The whole value is replaced with a copy, which notifies Compose readers; the other flag
        // is kept unchanged.
        _overlayStates.value = _overlayStates.value.copy(
            isFavorite = isFavorite
        )
    }

    fun updateMuted(isMuted: Boolean) {
        _overlayStates.value = _overlayStates.value.copy(
            isMuted = isMuted
        )
    }
}
