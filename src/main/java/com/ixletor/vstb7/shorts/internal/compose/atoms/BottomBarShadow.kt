package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixletor.vstb7.shorts.internal.theme.Padding

private val DEFAULT_SHADOW_RADIUS = 10.dp
private val DEFAULT_SHADOW_OFFSET_Y = 4.dp

/**
 * Draws a soft shadow behind the content.
 *
 * @param color shadow color (with alpha baked in)
 * @param radius blur radius of the shadow
 * @param offsetY vertical offset (positive = below)
 * @param offsetX horizontal offset
 * @param cornerRadius corner radius of the shadow shape
 */
internal fun Modifier.bottomBarShadow(
    color: Color,
    radius: Dp = DEFAULT_SHADOW_RADIUS,
    offsetY: Dp = DEFAULT_SHADOW_OFFSET_Y,
    offsetX: Dp = Padding.spacing0,
    cornerRadius: Dp = Padding.spacing0
): Modifier = this.drawBehind {
    val shadowColorInt = color.toArgb()
    val transparentColor = color.copy(alpha = 0f).toArgb()
    drawIntoCanvas { canvas ->
        val paint = Paint().also { p ->
            val frameworkPaint = p.asFrameworkPaint()
            // The fill is fully transparent, so the rounded rect itself is invisible and only its
            // shadow layer shows.
            frameworkPaint.color = transparentColor
            // The framework paint takes pixels and an ARGB int, so the dp values are converted at
            // the current density. For example, 10dp becomes 30px at density 3.
            frameworkPaint.setShadowLayer(
                radius.toPx(),
                offsetX.toPx(),
                offsetY.toPx(),
                shadowColorInt
            )
        }
        // The rect fills the whole node. Only the blur spilling past its edges stays visible
        // behind opaque content, for example below the bar with the default 4dp downward offset.
        canvas.drawRoundRect(
            left = 0f,
            top = 0f,
            right = size.width,
            bottom = size.height,
            radiusX = cornerRadius.toPx(),
            radiusY = cornerRadius.toPx(),
            paint = paint
        )
    }
}
