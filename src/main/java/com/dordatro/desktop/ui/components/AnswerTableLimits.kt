package com.dordatro.desktop.ui.components

/** The row count from which a table gets filtering, and the table's maximum height in dp. */
data class AnswerTableLimits(
    val filterFromRows: Int,
    val maxTableHeightDp: Int,
)
