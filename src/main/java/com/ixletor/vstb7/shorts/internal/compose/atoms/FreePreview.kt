package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.ui.tooling.preview.Preview

/**
 * Multi-preview annotation for the atoms: a composable marked with it is shown in the preview pane
 * on a background.
 */
@Preview(showBackground = true)
annotation class FreePreview
