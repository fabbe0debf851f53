package com.dordatro.desktop.ui.components

/**
 * Presentation state for one source in a coverage strip; [CoverageKey] pairs one of
 * them with its source label.
 */
enum class CoverageTick {
    Cited,

    InScope,

    Unreadable,
}
