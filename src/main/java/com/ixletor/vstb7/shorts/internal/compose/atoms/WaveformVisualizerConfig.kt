package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Configuration for [WaveformVisualizer].
 *
 * @property barCount Number of bars shown in the visualizer.
 * @property barWidth Width of each bar.
 * @property barSpacing Spacing between bars.
 * @property animationDuration Duration in milliseconds for each bar animation step.
 * @property color Color used by the bars.
 */
internal data class WaveformVisualizerConfig(
    val barCount: Int = 5,
    val barWidth: Dp = 0.9.dp,
    val barSpacing: Dp = 1.dp,
    val animationDuration: Int = 200,
    val color: Color = Color.LightGray
)
