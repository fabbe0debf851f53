/*
 * One span of inline text with bold, italic, code, citation and link attributes.
 */
package com.dordatro.desktop.ui.components

data class InlinePart(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val marker: CitationMarker? = null,
    val link: String? = null,
)
