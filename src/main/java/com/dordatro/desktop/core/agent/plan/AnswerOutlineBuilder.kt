package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.TextExcerpt
import com.dordatro.desktop.core.agent.finalize.CanonicalAnswer
import com.dordatro.desktop.core.agent.finalize.CanonicalizeResult
import com.dordatro.desktop.core.agent.finalize.MdBlock
import com.dordatro.desktop.core.agent.finalize.MdInline
import com.dordatro.desktop.core.agent.finalize.SafeMarkdownCanonicalizer

/**
 * Canonicalizes an assistant answer with [SafeMarkdownCanonicalizer] and turns its headings, list items and
 * bold spans into outline entries.
 */
object AnswerOutlineBuilder {

    /** Per-entry excerpt bound, in code points. */
    const val ENTRY_CHARS = 80

    /** Deeper list items collapse onto the deepest counter. */
    private const val MAX_DEPTH = 3

    private val canonicalizer: SafeMarkdownCanonicalizer = SafeMarkdownCanonicalizer { true }

    /** Builds the outline for [markdown], keeping entries while their rendered size fits in [maxChars]. */
    fun build(turnHandle: String, markdown: String, maxChars: Int): AnswerOutline {
        val result = canonicalizer.canonicalize(markdown)
        return when (result) {
            is CanonicalizeResult.Rejected ->
                // A rejected answer yields an empty, ineligible outline.
                AnswerOutline(emptyList(), truncated = false, parsed = false)

            is CanonicalizeResult.Canonical -> {
                val entries = entries(turnHandle, result.answer)
                val kept = ArrayList<OutlineEntry>()
                var used = 0
                for (entry in entries) {
                    // Each entry costs its rendered length plus one code point. With maxChars 30,
                    // two 10-point entries use 22, and a third would need 33, so it is dropped.
                    val cost = TextExcerpt.codePoints(entry.render()) + 1
                    // Stopping at the first entry that overflows keeps a prefix, so shorter later
                    // entries are never kept out of order.
                    if (used + cost > maxChars) break
                    kept += entry
                    used += cost
                }
                AnswerOutline(
                    entries = kept,
                    truncated = kept.size < entries.size,
                    parsed = true,
                )
            }
        }
    }

    private fun entries(turnHandle: String, answer: CanonicalAnswer): List<OutlineEntry> {
        // Positional item numbering: each nesting level has a counter.
        val counters = IntArray(MAX_DEPTH + 1)
        var lastWasItem = false
        val out = ArrayList<OutlineEntry>()

        for (block in answer.blocks) {
            // A non-item block ends the list, so the next list restarts its numbering at 1.
            if (block !is MdBlock.ListItem && lastWasItem) {
                counters.fill(0)
                lastWasItem = false
            }
            when (block) {
                is MdBlock.Heading -> {
                    entry(OutlineEntryKind.HEADING, path = null, visibleText(answer, block.inlines))?.let(out::add)
                }

                is MdBlock.ListItem -> {
                    lastWasItem = true
                    // Items deeper than MAX_DEPTH share the last counter, which keeps the index
                    // inside the array.
                    val depth = block.depth.coerceAtMost(MAX_DEPTH)
                    counters[depth] = if (block.ordered) {
                        // An ordered item keeps its written number, so "7." gives 7. A marker that
                        // does not parse falls back to the previous count plus one.
                        answer.textOf(block.marker).trimEnd('.', ')').toIntOrNull() ?: (counters[depth] + 1)
                    } else {
                        counters[depth] + 1
                    }
                    // A new parent item restarts the numbering of its children.
                    for (deeper in (depth + 1)..MAX_DEPTH) counters[deeper] = 0
                    // For the second child of item 2 the number is "2.2", giving the path
                    // "<turnHandle>.2.2".
                    val number = (0..depth).joinToString(".") { counters[it].toString() }
                    val path = "$turnHandle.$number"
                    // Only the first line of the item's text names it.
                    val text = visibleText(answer, block.inlines).lineSequence().first()
                    entry(OutlineEntryKind.ITEM, path, text)?.let(out::add)
                }

                is MdBlock.Paragraph -> {
                    boldSpans(answer, block.inlines).forEach { span ->
                        entry(OutlineEntryKind.BOLD, path = null, span)?.let(out::add)
                    }
                }

                // Tables and code blocks contribute no entries.
                is MdBlock.Table, is MdBlock.CodeBlock -> Unit
            }
        }
        return out
    }

    private fun entry(kind: OutlineEntryKind, path: String?, text: String): OutlineEntry? {
        val trimmed = text.trim()
        // Blank text produces no entry.
        if (trimmed.isEmpty()) return null
        val head = TextExcerpt.head(trimmed, ENTRY_CHARS)
        // The cut excerpt is right-trimmed, and truncated marks that the text was cut.
        return OutlineEntry(kind = kind, path = path, text = head.text.trimEnd(), truncated = !head.isWhole)
    }

    /** Visible text of a span. Citation markers vanish and take the spaces before them with them. */
    private fun visibleText(answer: CanonicalAnswer, inlines: List<MdInline>): String {
        val sb = StringBuilder()
        for (inline in inlines) {
            when (inline) {
                is MdInline.Text -> sb.append(answer.textOf(inline.range))
                // Code spans are listed raw, without backticks.
                is MdInline.Code -> sb.append(answer.textOf(inline.content))
                // A link renders as its label.
                is MdInline.Link -> sb.append(visibleText(answer, inline.labelInlines))
                // Emphasis delimiters contribute no text.
                is MdInline.EmphasisDelimiter -> Unit
                is MdInline.Citation -> {
                    // "fact [1]" becomes "fact", so no stray space is left before the citation.
                    while (sb.isNotEmpty() && sb[sb.length - 1] == ' ') sb.deleteCharAt(sb.length - 1)
                }
                is MdInline.Escape -> Unit
            }
        }
        // Collapse runs of spaces and tabs.
        return SPACE_RUN.replace(sb.toString(), " ")
    }

    /** Visible text of each strong-emphasis span; non-strong delimiters are ignored. */
    private fun boldSpans(answer: CanonicalAnswer, inlines: List<MdInline>): List<String> {
        val out = ArrayList<String>()
        var openIndex: Int? = null
        for ((i, inline) in inlines.withIndex()) {
            if (inline !is MdInline.EmphasisDelimiter || !inline.strong) continue
            if (inline.opening) {
                // A second opening delimiter replaces the first. A closing one with no opener is
                // ignored, and an opener that is never closed yields nothing.
                openIndex = i
            } else if (openIndex != null) {
                // The range excludes both delimiters.
                out += visibleText(answer, inlines.subList(openIndex + 1, i))
                openIndex = null
            }
        }
        return out
    }

    private val SPACE_RUN = Regex("[ \\t]+")
}
