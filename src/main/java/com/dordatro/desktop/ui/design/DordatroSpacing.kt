package com.dordatro.desktop.ui.design

import androidx.compose.ui.unit.dp

/**
 * Space tokens on the 2dp/4dp grid. Prefer these to raw dp literals.
 */
object DordatroSpacing {
    /**
     * Every value is a multiple of 2dp, keeping the grid.
     */
    val none = 0.dp
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 40.dp
}
