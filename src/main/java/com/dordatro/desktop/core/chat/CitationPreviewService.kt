/*
 * Builds the preview for a chat citation: names and range are copied from the citation, and an
 * excerpt plus a support-changed flag are worked out. With anchors, a CitationAnchorVerifier built
 * on the same unit repository checks them and exact matches form the excerpt. Without anchors, the
 * excerpt is the first non-blank paragraph in the cited range, capped near 280 characters. Lookup
 * errors other than cancellation leave the excerpt empty instead of propagating.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.data.knowledge.LocatorRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.chat.CitationAnchor
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.search.assemble.SourceRange
import com.dordatro.desktop.core.search.unit.VersionLookup
import java.util.concurrent.CancellationException

class CitationPreviewService(
    hierarchyRepository: UnitRepository,
    locatorLookup: LocatorRepository,
    versionLookup: VersionLookup,
) {
    private val units = hierarchyRepository
    private val locators = locatorLookup
    private val verifier = CitationAnchorVerifier(units, versionLookup)

    /** Builds a preview for a citation; a failed lookup yields no excerpt instead of an error. */
    suspend fun preview(citation: MessageCitation, occurrence: Int = 0): CitationPreview {
        // Uses the anchors for the requested occurrence, falling back to all anchors when none
        // match; with occurrences 0 and 1 and a request for 2, both are used.
        val anchors = citation.anchors.filter { it.occurrence == occurrence }.ifEmpty { citation.anchors }
        val resolved = try {
            if (anchors.isEmpty()) {
                // No anchors: read the excerpt from the cited source range.
                Resolved(excerpt = findExcerpt(citation), changed = false)
            } else {
                resolveAnchors(citation, anchors)
            }
        } catch (e: CancellationException) {
            throw e // never swallow cancellation, even at a UI boundary.
        } catch (e: Exception) {
            // Any failure drops the excerpt; it counts as changed when anchors existed.
            Resolved(excerpt = null, changed = anchors.isNotEmpty())
        }
        return CitationPreview(
            brainDisplayName = citation.brainDisplayNameSnapshot,
            documentDisplayName = citation.source.documentDisplayName,
            range = citation.source.range,
            excerpt = resolved.excerpt,
            supportChanged = resolved.changed,
        )
    }

    /** Exact passages join with [PASSAGE_SEPARATOR]; any failed anchor marks the citation changed. */
    private suspend fun resolveAnchors(citation: MessageCitation, anchors: List<CitationAnchor>): Resolved {
        val checks = verifier.verify(citation, anchors)
        // A single failed anchor discards every passage, so a partial excerpt is never shown.
        if (checks.any { it is AnchorCheck.Failed }) return Resolved(excerpt = null, changed = true)
        val exact = checks.filterIsInstance<AnchorCheck.Exact>().joinToString(PASSAGE_SEPARATOR) { it.text }
        // Checks that are neither Failed nor Exact add no text; if nothing remains after trimming,
        // the excerpt is null but the citation still counts as unchanged.
        return Resolved(excerpt = exact.trim().ifEmpty { null }, changed = false)
    }

    private class Resolved(val excerpt: String?, val changed: Boolean)

    private suspend fun findExcerpt(citation: MessageCitation): String? {
        val versionId = citation.source.documentVersionId
        val range = citation.source.range
        val paragraphs = when (range) {
            is SourceRange.PdfPages -> units.getParagraphsOnPages(versionId, range.firstPage, range.lastPage)
            is SourceRange.MarkdownLines -> {
                val overlapping = locators.findLocatorsOverlapping(
                    versionId, LocatorType.LINE_RANGE, range.firstLine, range.lastLine,
                )
                // A unit matched by several overlapping locators is fetched only once.
                units.getUnits(overlapping.map { it.unitId }.distinct())
            }
            is SourceRange.Paragraphs -> {
                val overlapping = locators.findLocatorsOverlapping(
                    versionId, LocatorType.PARAGRAPH_RANGE, range.firstParagraph, range.lastParagraph,
                )
                units.getUnits(overlapping.map { it.unitId }.distinct())
            }
        }
        /**
         * Only the first non-blank paragraph is used, even when the range covers many.
         */
        val text = paragraphs.firstOrNull { it.text.isNotBlank() }?.text?.trim()
        if (text.isNullOrEmpty()) return null
        return if (text.length <= EXCERPT_MAX_CHARACTERS) text else truncateAtWordBoundary(text)
    }

    private fun truncateAtWordBoundary(text: String): String {
        val slice = text.substring(0, EXCERPT_MAX_CHARACTERS)
        val lastSpace = slice.lastIndexOf(' ')
        // Cuts at the last space only if it lies past character 140; a last space at 100 gives a
        // hard cut at 280, and the ellipsis makes the result 281 characters.
        val cut = if (lastSpace > EXCERPT_MAX_CHARACTERS / 2) lastSpace else EXCERPT_MAX_CHARACTERS
        return slice.substring(0, cut) + "…"
    }

    private companion object {
        const val EXCERPT_MAX_CHARACTERS = 280
        const val PASSAGE_SEPARATOR = "\n\n"
    }
}
