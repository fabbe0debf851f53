package com.dordatro.desktop.ui.components

/**
 * Links a list with a minimap: [active] drives the current-item highlight, and
 * [onHover] fires as the pointer crosses a list row or minimap marker.
 */
data class MarkerLink(
    /** Indices to highlight. */
    val active: Set<Int> = emptySet(),
    /** Called with an index as the pointer enters a row or marker. */
    val onHover: ((Int?) -> Unit)? = null,
)
