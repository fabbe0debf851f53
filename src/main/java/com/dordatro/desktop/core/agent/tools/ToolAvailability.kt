package com.dordatro.desktop.core.agent.tools

/** Whether a tool can be used this turn. */
sealed interface ToolAvailability {
    /**
     * A data object: it prints as "Available" and carries no reason.
     */
    data object Available : ToolAvailability

    /** [reason] describes why the tool is unavailable. */
    data class Unavailable(val reason: String) : ToolAvailability
}
