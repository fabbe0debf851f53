package com.dordatro.desktop.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Gaps in the consent record: what sits close against the chip it follows and what stands
 * off it.
 */
object FlowGap {
    /**
     * Zero lets the next element sit flush against its chip.
     */
    val None = 0.dp
    val Close = 12.dp
    val UnderWork = 14.dp
    val UnderMark = 18.dp
    val Link = 18.dp
    val Note = 22.dp
}
