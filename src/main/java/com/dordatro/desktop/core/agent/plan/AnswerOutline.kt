package com.dordatro.desktop.core.agent.plan

/**
 * An answer outline: its entries, whether it was truncated and whether it
 * was parsed.
 */
data class AnswerOutline(val entries: List<OutlineEntry>, val truncated: Boolean, val parsed: Boolean) {
    /**
     * Entries without a path are skipped, and repeated paths collapse into one.
     */
    val itemPaths: Set<String> get() = entries.mapNotNullTo(mutableSetOf(), OutlineEntry::path)

    /**
     * The truncation marker is always the last line, and only when truncated.
     */
    fun render(): List<String> = entries.map(OutlineEntry::render) + listOfNotNull(TRUNCATED.takeIf { truncated })

    companion object {
        const val TRUNCATED = "[outline truncated]"

        val EMPTY = AnswerOutline(entries = emptyList(), truncated = false, parsed = true)
    }
}
