package com.dordatro.desktop.core.agent.tools

/**
 * One snapshot row: the descriptor and its availability this turn.
 */
data class SnapshotEntry(
    val descriptor: ToolDescriptor,
    val availability: ToolAvailability,
) {
    /** True when [availability] is [ToolAvailability.Available]. */
    val available: Boolean
        get() = availability is ToolAvailability.Available
}
