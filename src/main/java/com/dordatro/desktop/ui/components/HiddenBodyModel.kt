package com.dordatro.desktop.ui.components

/**
 * What the hidden consent line renders: the lines, their provider groups, and the sentence
 * templates.
 */
class HiddenBodyModel(
    /** The total line count. */
    val total: Int,
    val chipLabels: List<String>,
    val rows: List<HiddenLine>,
    val allChipLabel: String,
    val groupIconDescription: String,
    val groupIconLabel: (String, Int) -> String,
    val cleanMessage: String,
    val emptyMessage: String,
    val notListedLine: String?,
)
