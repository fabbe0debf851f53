package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock

/**
 * Builds the section hierarchy (a heading path per block) for a structured format.
 * A subsequent heading nests under the nearest prior heading with a lower level, so
 * level-3 "Advanced" sits under level-2 "Troubleshooting". A new heading is MERGED
 * into the current node's title (rather than opening a new node) when it shares that
 * node's level AND that node has no body yet, so a heading split over several lines
 * stays one path component.
 *
 * Body text marks the current node as having content, which ends such merging.
 *
 * Pure Kotlin (no I/O).
 */
internal class SectionAssembler {

    private class Section(val level: Int, var title: String, val parent: Section?) {
        var hasBodyContent = false
        /**
         * Walks up to the root, drops the level-0 root and reverses, so the outermost heading
         * comes first, e.g. ["Troubleshooting", "Advanced"].
         */
        fun path(): List<String> = generateSequence(this) { it.parent }
            .filter { it.level > 0 }
            .map { it.title }
            .toList()
            .reversed()
    }

    /**
     * Level-0 sentinel: path() drops any level of 0 or below, and the merge check never targets
     * the root.
     */
    private val root = Section(0, "", null)
    private var current: Section = root
    private val pending = mutableListOf<Pending>()

    /** A block's anchor is determined later (per-page ordinal), assigned in [build]. */
    private class Pending(val pageNumber: Int, val rawText: String, val section: Section)

    fun addHeading(rawText: String, level: Int, pageNumber: Int) {
        // Collapse newlines so the path component stays a single breadcrumb segment.
        val component = rawText.replace('\n', ' ').trim()
        if (current !== root && current.level == level && !current.hasBodyContent) {
            // Continuation of a same-level heading that has no body yet: extend its title.
            current.title = current.title + " " + component
        } else {
            // Pop back to the nearest ancestor above `level`, then nest the new heading.
            while (current !== root && current.level >= level) {
                current = current.parent ?: root
            }
            current = Section(level, component, current)
        }
        // Each heading line stays its own block, but merged lines share one Section. Paths are
        // read only in build, so every line gets the final joined title.
        pending += Pending(pageNumber, rawText, current)
    }

    fun addBody(rawText: String, pageNumber: Int) {
        current.hasBodyContent = true
        pending += Pending(pageNumber, rawText, current)
    }

    fun build(): List<SourceBlock> {
        val perPage = mutableMapOf<Int, Int>() // pageNumber -> next ordinal
        return pending.map { p ->
            val ordinal = perPage.merge(p.pageNumber, 1) { a, b -> a + b }!! - 1
            SourceBlock(
                text = p.rawText,
                anchor = SourceAnchor.PdfAnchor(p.pageNumber, ordinal),
                headingPath = p.section.path(),
            )
        }
    }
}
