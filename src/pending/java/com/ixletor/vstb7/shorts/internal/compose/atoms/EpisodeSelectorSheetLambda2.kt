/*
 * Supplies the empty composable that lambda_2 of the episode selector sheet holder calls.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.runtime.Composable

internal object EpisodeSelectorSheetLambda2 {
    // Renders nothing.
    @Composable
    fun renderEpisodeSelectorSheetLambda2() {
    }
}
