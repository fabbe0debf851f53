package com.dordatro.desktop.ui.components

/**
 * What the hidden consent line renders: the lines, their provider groups, and the sentence
 * templates.
 */
class HiddenBodyModel(
    /** The total line count. */
    val total: Int,
    val groups: List<String>,
    val lines: List<HiddenLine>,
    val allLabel: String,
    val filterBarLabel: String,
    val filterDescription: (String, Int) -> String,
    val noneText: String,
    val emptyFilterText: String,
    val unlistedText: String?,
)
