package com.dordatro.desktop.ui.components

import androidx.compose.ui.geometry.Size

internal class PlotArea(canvas: Size, labelHeight: Float) {
    val left: Float = 34f

    /**
     * Half the label height, e.g. labelHeight 20 → top 10; canvas height 200 → bottom 174.
     */
    val top: Float = labelHeight / 2

    val right: Float = canvas.width

    // Leaves room below the plot for the labels plus a small gap.
    val bottom: Float = canvas.height - labelHeight - 6f

    val width: Float
        get() = right - left

    val height: Float
        get() = bottom - top
}
