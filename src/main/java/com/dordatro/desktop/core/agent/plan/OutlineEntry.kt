package com.dordatro.desktop.core.agent.plan

/** One outline entry: a heading, an item or a bold line. [path] addresses an item. */
data class OutlineEntry(
    val kind: OutlineEntryKind,
    val path: String?,
    val text: String,
    val truncated: Boolean,
) {
    /** Renders the entry with its kind's prefix, ending in an ellipsis when truncated. */
    fun render(): String {
        val prefix = when (kind) {
            OutlineEntryKind.HEADING -> "# $text"
            // A null path is rendered as the text "null" by the string template.
            OutlineEntryKind.ITEM -> "$path $text"
            OutlineEntryKind.BOLD -> "**$text**"
        }
        // Example: a truncated heading "Intro" renders as "# Intro …", with a space before the
        // ellipsis.
        return prefix + if (truncated) " \u2026" else ""
    }
}
