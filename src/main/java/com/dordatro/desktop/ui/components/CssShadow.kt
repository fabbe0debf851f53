package com.dordatro.desktop.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.RRect

/**
 * Paints a blurred, filled rounded rect behind the content, like a CSS `box-shadow`.
 *
 *  - [blur] is the CSS blur radius; the Skia blur sigma is half of it.
 *  - [spread] grows the shape before blurring (negative pulls it inside).
 *  - [corner] is the corner radius of the shadow shape before spreading.
 */
fun Modifier.cssShadow(
    color: Color,
    offsetY: Dp = 0.dp,
    blur: Dp = 0.dp,
    spread: Dp = 0.dp,
    corner: Dp = 0.dp,
): Modifier = drawBehind {
    // A fully transparent shadow draws nothing.
    if (color.alpha <= 0f) return@drawBehind
    val painter = Paint().skiaPaint.apply {
        this.color = color.toArgb()
        // With zero or negative blur no mask filter is set, so the shape is drawn hard-edged.
        if (blur > 0.dp) {
            // Example: a blur of 8.dp at density 1 gives a sigma of 4px.
            maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, blur.toPx() / 2f)
        }
    }
    // Spread grows every side, so a 100px-wide box with 4px spread becomes 108px wide, starting at
    // x = -4. The corner radius also grows by 4. The clamps keep a large negative spread from
    // producing negative sizes or radii.
    val grow = spread.toPx()
    drawContext.canvas.nativeCanvas.drawRRect(
        RRect.makeXYWH(
            -grow,
            offsetY.toPx() - grow,
            (size.width + grow * 2).coerceAtLeast(0f),
            (size.height + grow * 2).coerceAtLeast(0f),
            (corner.toPx() + grow).coerceAtLeast(0f),
        ),
        painter,
    )
}
