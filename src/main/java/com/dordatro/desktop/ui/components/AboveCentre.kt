/*
 * Computes the popup's offset from the anchor rect, window size and popup size alone; layout
 * direction is not used.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Positions a popup above its anchor, horizontally centred, kept inside the window's
 *  left, right and top edges. */
internal object AboveCentre : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: anchor left 100, width 40, popup width 120 gives x = 100 + (40 - 120) / 2 = 60.
        val x = anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2
        val y = anchorBounds.top - popupContentSize.height
        // If the popup is wider than the window, the upper bound is raised to 0, so x becomes 0.
        return IntOffset(
            x = x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y = y.coerceAtLeast(0),
        )
    }
}
