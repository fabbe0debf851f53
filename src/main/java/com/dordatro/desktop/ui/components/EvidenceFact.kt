package com.dordatro.desktop.ui.components

/**
 * One line of an evidence list — a figure and its label.
 */
data class EvidenceFact(
    val figure: String,
    val label: String,
    val tone: ContentTone = ContentTone.Primary,
)
