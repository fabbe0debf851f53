/*
 * Pairs a citation label with its ordinal; occurrence defaults to zero.
 */
package com.dordatro.desktop.ui.components

data class CitationMarker(val label: String, val ordinal: Int, val occurrence: Int = 0)
