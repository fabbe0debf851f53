package com.dordatro.desktop.core.pii

/**
 * One recognized unit reported by a NER model: the span [start]..[end],
 * its [label] and its [score].
 */
data class LabeledUnit(
    val start: Int,
    val end: Int,
    val label: String,
    val score: Double,
)
