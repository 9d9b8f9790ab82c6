/*
 * Holds one composable lambda that draws the retry image through RetryButtonLambda.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.runtime.Composable

object `ComposableSingletons$RetryButtonKt` {
    internal val lambda_1: @Composable () -> Unit = { RetryButtonLambda.renderRetryButton() }
}
