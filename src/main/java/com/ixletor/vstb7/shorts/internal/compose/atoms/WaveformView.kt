/*
 * Draws a row of thin rounded bars that keep rising and falling like a level meter. A coroutine
 * started once per composition picks a new height scale for each bar, animates all bars at the
 * same time, then waits one step before the next round. Each bar keeps a fixed layout height, and
 * only its drawn vertical scale changes, read from its Animatable inside a graphics layer.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.tooling.preview.Preview

import com.ixletor.vstb7.shorts.internal.theme.Padding

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val DEFAULT_BAR_COUNT = 5

private const val DEFAULT_ANIMATION_DURATION_MS = 200

private const val MIN_BAR_SCALE_Y = 0.3f

private const val MAX_BAR_SCALE_Y = 1.0f

private const val TARGET_SCALE_EDGE = 0.2f

private const val TARGET_SCALE_MID = 0.6f

private const val TARGET_SCALE_CENTER = 0.8f

private const val RANDOM_SCALE_RANGE = 2

private const val RANDOM_SCALE_DIVISOR = 10f

/**
 * Base scale for each bar position. The pattern repeats every five bars, so index 5 gets the edge
 * value again.
 */
private val TARGET_SCALES = listOf(
    TARGET_SCALE_EDGE,
    TARGET_SCALE_MID,
    TARGET_SCALE_CENTER,
    TARGET_SCALE_MID,
    TARGET_SCALE_EDGE,
)

@Composable
internal fun WaveformVisualizer(
    modifier: Modifier = Modifier,
    config: WaveformVisualizerConfig = WaveformVisualizerConfig(),
) {
    // Created once without keys, so a later config with a different barCount keeps the first list.
    // Every bar starts at full scale 1.
    val barHeights = remember {
        List(config.barCount) { Animatable(1f) }
    }

    LaunchedEffect(Unit) {
        while (true) {
            // Example: a center bar (index 2) gets 0.8 plus 0, 0.1 or 0.2, giving 0.8 to 1.0,
            // while an edge bar gets 0.2 to 0.4.
            barHeights.forEachIndexed { index, animatable ->
                // Base scale for the bar's position plus a small random jitter
                val targetScale =
                    TARGET_SCALES[index % TARGET_SCALES.size] +
                    (0..RANDOM_SCALE_RANGE).random() / RANDOM_SCALE_DIVISOR

                // Each bar animates in its own child coroutine, so the loop starts every bar
                // without waiting for the previous one.
                launch {
                    animatable.animateTo(
                        targetValue = targetScale,
                        animationSpec = tween(durationMillis = config.animationDuration, easing = LinearEasing),
                    )
                }
            }
            // Waiting for the same duration lets each round end about when the next begins, and a
            // new animateTo cancels any animation still running on that bar.
            delay(config.animationDuration.toLong())
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(config.barSpacing),
        verticalAlignment = Alignment.Bottom,
    ) {
        barHeights.forEach { animatable ->
            Box(
                modifier = Modifier
                    .width(config.barWidth)
                    .height(Padding.spacing12)
                    .graphicsLayer {
                        // An edge target of 0.2 is drawn as 0.3, so no bar shrinks out of sight.
                        // Reading the value inside the layer block updates the drawing without
                        // recomposing.
                        scaleY = animatable.value.coerceIn(MIN_BAR_SCALE_Y, MAX_BAR_SCALE_Y)
                    }
                    .clip(RoundedCornerShape(Padding.cornerRadiusCircle))
                    .background(config.color),
            )
        }
    }
}

@Composable
@Preview
fun WaveformViewPreview() {
    Box(
        modifier = Modifier
            .size(Padding.spacing30)
            .background(Color.DarkGray)
            .padding(Padding.spacing10),
        contentAlignment = Alignment.TopStart,
    ) {
        WaveformVisualizer()
    }
}
