/*
 * Draws a decorative mark of three stacked document sheets that fans out and lifts its front sheet
 * when the lifted flag is set. DocumentStackMark animates two factors and passes the products to
 * Sheet, which applies them through a graphics layer, so only drawing changes and layout stays
 * fixed. Each Sheet fills a column of rounded Bars that look like text lines, and only the front
 * sheet gets the plus badge. The dp and float constants at the end fix every size and motion
 * amount.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

/**
 * A small fan of three ruled sheets over the baseline with an ink plus badge
 * on the front sheet.
 *
 * When [lifted] the fan spreads outward and the front sheet lifts clear over
 * 420 ms. With Reduce Motion on, the sheets stay closed and straight.
 */
@Composable
fun DocumentStackMark(lifted: Boolean, modifier: Modifier = Modifier) {
    // progress multiplies every transform below, so with Reduce Motion on the animations still run
    // but their output is zeroed.
    val reduceMotion = LocalReduceMotion.current
    // Reduce Motion: keep the fan closed (no rotation, shift or lift).
    val progress = if (reduceMotion) 0f else 1f

    // Not lifted still gives factor 1, so the back sheets rest at ±11° and ±9 px; lifted gives
    // ±18.7° and ±15.3 px (11 and 9 times 1.7).
    val spreadFactor by animateFloatAsState(
        targetValue = if (lifted) SPREAD else 1f,
        animationSpec = tween(durationMillis = 420),
        label = "spread",
    )
    // translationY is negative, so lifted moves the front sheet up by 16 px.
    val liftFactor by animateFloatAsState(
        targetValue = if (lifted) 1f else 0f,
        animationSpec = tween(durationMillis = 420),
        label = "lift",
    )

    // Children draw in call order, so the front sheet must come last to sit on top.
    Box(
        modifier = modifier.size(width = STACK_WIDTH, height = STACK_HEIGHT),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Left sheet (drawn first, behind the others).
        Sheet(rotation = -TILT * spreadFactor * progress, shiftX = -SHIFT_PX * spreadFactor * progress, liftPx = 0f, front = false)
        // Right sheet.
        Sheet(rotation = TILT * spreadFactor * progress, shiftX = SHIFT_PX * spreadFactor * progress, liftPx = 0f, front = false)
        // Front sheet — straight, lifted, holds the ink plus badge.
        Sheet(rotation = 0f, shiftX = 0f, liftPx = -LIFT_PX * liftFactor * progress, front = true)
    }
}

/**
 * An extension on BoxScope so each sheet can align itself to the parent stack's bottom centre.
 */
@Composable
private fun BoxScope.Sheet(rotation: Float, shiftX: Float, liftPx: Float, front: Boolean) {
    val colors = DordatroTheme.colors
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .size(width = SHEET_WIDTH, height = SHEET_HEIGHT)
            .graphicsLayer {
                // Rotation is in degrees; the translations are raw pixels, not dp, so the visible
                // shift depends on screen density.
                rotationZ = rotation
                translationX = shiftX
                translationY = liftPx
                // Rotate about the sheet's bottom edge.
                transformOrigin = TransformOrigin(HALF, 1f)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Padding comes after clip, background and border, so the lines are inset within the
        // bordered card; 52 minus 2×9 leaves 34 dp, the LINE_LONG width.
        Column(
            modifier = Modifier
                .size(width = SHEET_WIDTH, height = SHEET_HEIGHT)
                .clip(SHEET_SHAPE)
                .background(colors.surfaceCard)
                .border(
                    width = DordatroSizes.hairline,
                    color = if (front) colors.ink else colors.hairline,
                    shape = SHEET_SHAPE,
                )
                .padding(horizontal = SHEET_PADDING, vertical = SHEET_PADDING_TOP),
            verticalArrangement = Arrangement.spacedBy(LINE_GAP),
            horizontalAlignment = Alignment.Start,
        ) {
            // A short bolder first "line" reads as a title/heading.
            Bar(width = TITLE_WIDTH, height = TITLE_HEIGHT, color = colors.ink)
            // The extra top padding adds to the 4 dp column spacing, giving 8 dp under the title
            // and 4 dp between the other lines.
            Bar(width = LINE_LONG, height = LINE_HEIGHT, color = colors.hairline, top = LINE_GAP)
            Bar(width = LINE_MEDIUM, height = LINE_HEIGHT, color = colors.hairline)
            Bar(width = LINE_LONG, height = LINE_HEIGHT, color = colors.hairline)
            Bar(width = LINE_SHORT, height = LINE_HEIGHT, color = colors.hairline)
        }
        // Only the Column is clipped, so the 7 dp offset lets the badge overhang the sheet's
        // bottom-right corner, and it moves with the front sheet's layer.
        if (front) {
            // Ink plus badge on the front sheet only.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = BADGE_OFFSET, y = BADGE_OFFSET)
                    .size(BADGE_SIZE)
                    .clip(RoundedCornerShape(50))
                    .background(colors.ink),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the mark is decorative.
                Icon(
                    imageVector = DordatroIcon.Add.vector,
                    contentDescription = null,
                    modifier = Modifier.size(BADGE_ICON),
                    tint = colors.onInk,
                )
            }
        }
    }
}

/**
 * Padding sits before the size, so a Bar's layout height is top plus height while the colored pill
 * keeps its own size.
 */
@Composable
private fun Bar(width: Dp, height: Dp, color: Color, top: Dp = 0.dp) {
    Box(
        modifier = Modifier
            .padding(top = top)
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(50))
            .background(color),
    )
}

/**
 * The stack is 44 dp wider than a sheet, which leaves room on each side for the tilted back
 * sheets.
 */
private val STACK_WIDTH = 96.dp
private val STACK_HEIGHT = 78.dp

private val SHEET_WIDTH = 52.dp
private val SHEET_HEIGHT = 68.dp
private val SHEET_SHAPE = RoundedCornerShape(6.dp)
private val SHEET_PADDING = 9.dp
private val SHEET_PADDING_TOP = 11.dp

private val TITLE_WIDTH = 16.dp
private val TITLE_HEIGHT = 4.dp
private val LINE_LONG = 34.dp
private val LINE_MEDIUM = 29.dp
private val LINE_SHORT = 20.dp
private val LINE_HEIGHT = 3.dp
private val LINE_GAP = 4.dp

private val BADGE_SIZE = 24.dp
private val BADGE_ICON = 14.dp
private val BADGE_OFFSET = 7.dp

/**
 * TILT is degrees, SPREAD scales tilt and shift when lifted, SHIFT_PX and LIFT_PX are pixels, and
 * HALF sets the pivot at the sheet's horizontal centre.
 */
private const val TILT = 11f
private const val SPREAD = 1.7f
private const val SHIFT_PX = 9f
private const val LIFT_PX = 16f
private const val HALF = 0.5f
