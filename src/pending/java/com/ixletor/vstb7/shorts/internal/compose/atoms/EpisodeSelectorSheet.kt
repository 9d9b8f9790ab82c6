/*
 * Holds two composable lambdas for the episode selector sheet. lambda_1 draws a translucent drag
 * handle and lambda_2 draws nothing.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.runtime.Composable

object `ComposableSingletons$EpisodeSelectorSheetKt` {
    internal val lambda_1: @Composable () -> Unit = { EpisodeSelectorSheetLambda1.renderEpisodeSelectorSheetLambda1() }

    internal val lambda_2: @Composable () -> Unit = { EpisodeSelectorSheetLambda2.renderEpisodeSelectorSheetLambda2() }
}
