/*
 * Draws a rounded box filled with a moving diagonal gradient as a loading placeholder. An infinite
 * transition runs a float from 0 to 1000 every 1.2 seconds. Each new value rebuilds the gradient
 * brush, so the band sweeps across the box and then restarts from the corner.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp

import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding

/**
 * Animated shimmer box that can be used to indicate content loading
 *
 * @param modifier The modifier
 * @param cornerRadius The corner radius for the shimmer box.
 */
@Composable
internal fun ShimmerBox(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = Padding.cornerRadius2,
) {
    // Colors
    val edgeColor =
        Color.background_3
            .copy(alpha = 0.6f)
    // The centre alpha of 0.2 against 0.6 at the edges sets the middle of the band apart from its
    // two sides.
    val centerColor =
        Color.background_3
            .copy(alpha = 0.2f)

    val infiniteTransition = rememberInfiniteTransition(label = "shimmer")

    // Moves the gradient end point diagonally to sweep the shimmer band
    val angle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 1_200, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "shimmerAnim",
    )

    // The gradient runs from the origin to the point (angle, angle) in pixels. At 0 both points
    // coincide, and at 1000 the three colour stops are spread along a 1000-pixel diagonal. Past
    // the end point, the default clamping repeats the last edge colour.
    val shimmerBrush =
        Brush.linearGradient(
            colors = listOf(edgeColor, centerColor, edgeColor),
            start = Offset.Zero,
            end = Offset(angle, angle),
        )

    // Clipping before drawing the background keeps the gradient inside the rounded corners.
    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(cornerRadius))
                .background(shimmerBrush),
    )
}
