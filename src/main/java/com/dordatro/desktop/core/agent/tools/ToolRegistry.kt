package com.dordatro.desktop.core.agent.tools

/** The validated set of tools known to the app. */
class ToolRegistry(tools: List<ToolDescriptor>) {
    /**
     * Sorting by id makes the snapshot order independent of the order tools were passed in.
     */
    val tools: List<ToolDescriptor> = tools.sortedBy { it.id.value }

    init {
        // This checks the constructor argument, so no duplicate ever reaches the sorted list.
        val dup = tools.groupBy { it.id }.filterValues { it.size > 1 }.keys
        require(dup.isEmpty()) { "duplicate tool ids: ${dup.joinToString { it.value }}" }
    }

    fun find(id: ToolId): ToolDescriptor? = tools.firstOrNull { it.id == id }

    /** Evaluates each tool's availability in context. */
    fun snapshot(context: RunToolContext): ToolSnapshot =
        ToolSnapshot(tools.map { SnapshotEntry(it, it.availability(context)) })
}
