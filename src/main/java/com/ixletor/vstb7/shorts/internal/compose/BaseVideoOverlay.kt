/*
 * Gives video overlays a shared "controls visible" flag that a tap on the overlay toggles and that
 * turns itself off after a delay. Subclasses draw their content inside OverlayContainer and read
 * showControls to decide what to show. They also write isErrorInPlaying. The container owns both
 * the tap handling and the auto-hide timer, so subclasses only react to the flag.
 */
package com.ixletor.vstb7.shorts.internal.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import com.ixletor.vstb7.shorts.internal.VideoOverlay
import kotlinx.coroutines.delay

abstract class BaseVideoOverlay : VideoOverlay {

    /**
     * Compose state, so every composable that reads it recomposes when it changes; controls start
     * hidden.
     */
    protected var showControls = mutableStateOf(false)
    protected var isErrorInPlaying = mutableStateOf(false)

    /**
     * Keyed on Unit, so the detector is installed once and not restarted on recomposition; each
     * tap first flips the flag, then calls onTap.
     */
    private fun handleTapGestures(onTap: () -> Unit = {}): Modifier =
        Modifier.pointerInput(Unit) {
            detectTapGestures {
                showControls.value = !showControls.value
                onTap()  // Notify that the background was tapped
            }
        }

    @Composable
    protected fun OverlayContainer(
        autoHideDelayMs: Int = 5000,
        onTap: () -> Unit = {},
        content: @Composable BoxScope.() -> Unit
    ) {
        // The remembered value is the same state object as showControls, so reading it here tracks
        // the shared flag.
        var controlsVisible by remember { showControls }
        // Automatically hide controls after the delay
        LaunchedEffect(controlsVisible) {
            // The effect restarts whenever the flag changes, so hiding early cancels the pending
            // timer, and each new show starts the full countdown again, e.g. 5000 ms after the
            // latest show.
            if (controlsVisible) {
                delay(autoHideDelayMs.toLong()) // Wait for the defined time
                showControls.value = false     // Hide controls
            }
        }
        // The transparent full-size box catches taps anywhere on the overlay without covering the
        // video.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
                .then(handleTapGestures(onTap)),  // Apply tap detection for showing/hiding controls
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
