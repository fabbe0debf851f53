package com.dordatro.desktop.ui.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places a floating item near an optional anchor [point] (or the trigger's own
 * bounds) while keeping it in the window. Pass the click point to open at the
 * cursor; pass null to open just below the trigger, or above it when there is
 * no room below.
 */
class MenuPosition(
    private val point: IntOffset?,
    private val gap: Int,
    private val margin: Int,
    private val room: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x0 = (point?.let { anchorBounds.left + it.x } ?: anchorBounds.left) - room
        val below = (point?.let { anchorBounds.top + it.y } ?: (anchorBounds.bottom + gap)) - room
        val above = (point?.let { anchorBounds.top + it.y } ?: (anchorBounds.top - gap)) + room -
            popupContentSize.height
        val maxX = windowSize.width - margin - popupContentSize.width
        // The lower bound is applied last, so a popup wider than the window keeps its left edge
        // visible and overflows to the right.
        val x = x0.coerceAtMost(maxX).coerceAtLeast(margin - room)
        val fitsBelow = below + popupContentSize.height <= windowSize.height - margin
        // Tried in order: below, above, then bottom-aligned. The final clamp keeps the top on
        // screen when the popup is taller than the window.
        val y = when {
            fitsBelow -> below
            above >= margin - room -> above
            else -> windowSize.height - margin - popupContentSize.height
        }.coerceAtLeast(margin - room)
        return IntOffset(x, y)
    }
}
