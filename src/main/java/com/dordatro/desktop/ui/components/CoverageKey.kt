package com.dordatro.desktop.ui.components

/**
 * One source label with the tick to draw for it.
 */
data class CoverageKey(
    val tick: CoverageTick,
    val label: String,
)
