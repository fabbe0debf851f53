/*
 * One table cell; AnswerTableModel reads plain for sorting, filtering and missing values.
 */
package com.dordatro.desktop.ui.components

data class AnswerTableCell(
    val inlines: List<InlinePart>,
    val plain: String,
    val sources: List<CitationMarker>,
)
