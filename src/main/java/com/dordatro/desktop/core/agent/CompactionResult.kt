package com.dordatro.desktop.core.agent

internal data class CompactionResult(
    val changed: Map<String, ObservationRecord>,
    val freedBytes: Long,
    val trimHistory: Boolean,
)
