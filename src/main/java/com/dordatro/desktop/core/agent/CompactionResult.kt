/*
 * Carries the changed records keyed by string, the bytes freed, and a history-trim flag.
 */
package com.dordatro.desktop.core.agent

data class CompactionResult(
    val changed: Map<String, ObservationRecord>,
    val freedBytes: Long,
    val trimHistory: Boolean,
)
