/*
 * Holds one composable lambda that draws the back icon through BackButtonLambda.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.runtime.Composable

object `ComposableSingletons$BackButtonKt` {
    internal val lambda_1: @Composable () -> Unit = { BackButtonLambda.renderBackIcon() }
}
