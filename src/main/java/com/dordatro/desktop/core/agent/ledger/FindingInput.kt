package com.dordatro.desktop.core.agent.ledger

/** Arguments for a new finding; labels and units default to empty. */
data class FindingInput(
    val topic: String,
    val conclusion: String,
    val labels: List<String> = emptyList(),
    val units: List<String> = emptyList(),
)
