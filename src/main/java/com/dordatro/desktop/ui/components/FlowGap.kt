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
    val none = 0.dp
    val close = 12.dp
    val underWork = 14.dp
    val underMark = 18.dp
    val link = 18.dp
    val note = 22.dp
}
