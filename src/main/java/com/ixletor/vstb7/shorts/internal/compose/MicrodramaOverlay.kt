/*
 * Draws the overlay for a microdrama player and picks which controls to show from the caller's
 * loading, error and playing flags and from the inherited showControls flag. The top bar and the
 * right bar appear only while controls are visible. Loading takes priority over everything else,
 * and an error replaces the play/pause button with an alert and a retry button. Taps and auto-hide
 * come from OverlayContainer, with the delay taken from config. The composable records whether an
 * error is on screen in isErrorInPlaying.
 */
package com.ixletor.vstb7.shorts.internal.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.ixletor.vstb7.shorts.internal.compose.atoms.Alert
import com.ixletor.vstb7.shorts.internal.compose.atoms.LoadingIndicator
import com.ixletor.vstb7.shorts.internal.compose.atoms.PlayPauseButton
import com.ixletor.vstb7.shorts.internal.compose.atoms.RetryButton
import com.ixletor.vstb7.shorts.internal.compose.components.RightBar
import com.ixletor.vstb7.shorts.internal.compose.components.TopBar
import com.ixletor.vstb7.shorts.internal.model.OverlayUiState
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks
import com.ixletor.vstb7.shorts.model.MicrodramaConfig
import com.ixletor.vstb7.shorts.model.MicrodramaMetadata
import com.ixletor.vstb7.shorts.model.MicrodramaUserStatus

/**
 * Raises this box above any siblings in the container that have a lower zIndex.
 */
private const val Z_INDEX_OVERLAY = 2f

/**
 * Fixed size for the error alert box: 207 by 64 dp.
 */
private val ALERT_WIDTH = 207.dp
private val ALERT_HEIGHT = 64.dp

class MicrodramaOverlay : BaseVideoOverlay() {

    /**
     * Composable function to create and display the overlay UI for the video player.
     *
     * This function sets up a `OverlayContainer` with a background color, automatic
     * hide delay for controls, and tap gesture detection. It includes various UI components
     * like the top bar, right bar, loading indicator, error alert, and control buttons.
     */
    @Composable
    override fun CreateOverlay(
        stateFlags: Int,
        metadata: MicrodramaMetadata,
        userStatus: MicrodramaUserStatus,
        config: MicrodramaConfig,
        isPlaying: Boolean,
        onPlaybackResume: (() -> Unit) -> Unit,
        onPlayPauseToggle: () -> Unit,
        callbacks: MicrodramaCallbacks,
        overlayUiState: OverlayUiState,
        overlayUiStateCallbacks: OverlayUiStateCallbacks,
        isLoading: Boolean,
        hasError: Boolean,
        onRetryClick: () -> Unit,
        errorCode: String
    ) {
        // No onTap is passed, so a tap only toggles the controls.
        OverlayContainer(autoHideDelayMs = config.autoHideDelayMs) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(Z_INDEX_OVERLAY)
                    .align(Alignment.TopStart),
                contentAlignment = Alignment.TopStart,
            ) {
                // Top and right controls
                if (showControls.value) {
                    // Runs during composition each time this branch is composed, and hands the
                    // caller a callback that hides the controls when it is invoked.
                    onPlaybackResume {
                        showControls.value = false
                    }
                    TopBar(metadata.title) {
                        // The safe call means nothing happens when no back handler is set.
                        callbacks.onBackButtonPressed?.invoke()
                    }
                    // Aligned to the bottom-end corner of the overlay box; the top bar keeps the
                    // box's top-start alignment.
                    RightBar(
                        overlayUiState = overlayUiState,
                        overlayUiStateCallbacks,
                        callbacks = callbacks,
                        modifier = Modifier.align(Alignment.BottomEnd)
                    )
                }

                // Loading spinner
                if (isLoading) {
                    // While loading, no alert, retry or play/pause button is drawn, and
                    // isErrorInPlaying keeps its previous value.
                    LoadingIndicator()
                } else {
                    // Error alert
                    if (hasError) {
                        // The alert sits at the bottom center, padded 16 from the sides and 30
                        // from the bottom.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = Padding.spacing16)
                                .padding(bottom = Padding.spacing30)
                                .align(Alignment.BottomCenter),
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            Alert("Error: $errorCode \n Something went wrong",
                                modifier = Modifier.size(ALERT_WIDTH, ALERT_HEIGHT)
                            )
                        }

                        // Written during composition, so the flag follows hasError only while not
                        // loading.
                        isErrorInPlaying.value = true
                    } else {
                        isErrorInPlaying.value = false
                    }
                    // Show Reload Button on error
                    if (hasError) {
                        // Retry is shown whenever there is an error, even when the controls are
                        // hidden.
                        RetryButton(
                            onButtonPress = onRetryClick,
                            enabled = true
                        )
                    } else {
                        // Play/pause button logic
                        if (showControls.value) {
                            // Example: isLoading false, hasError false and showControls true give
                            // the play/pause button; if showControls is false, no center control
                            // is shown.
                            PlayPauseButton(isPlaying = isPlaying, onPlayPauseToggle = { onPlayPauseToggle() })
                        }
                    }
                }
            }
        }
    }
}
