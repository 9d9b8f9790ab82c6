/*
 * Callbacks that report new mute and favourite values from the overlay.
 */
package com.ixletor.vstb7.shorts.internal.compose

interface OverlayUiStateCallbacks {
    fun onMuteChanged(newValue: Boolean)
    fun onFavoriteChanged(newValue: Boolean)
}
