package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.domain.ids.UnitId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The navigation card of a selected whole source, rendered from the document's stored name,
 * summary and outline. The model may not cite it. Pure render, no I/O: the card is rendered and
 * its encoded size checked against [MAX_BYTES]; the outline sheds from the end of document order
 * until it fits; the summary then trims to whole sentences; a source whose card still cannot fit
 * is left unseeded.
 */
internal object DocumentCard {
    const val BLOCK = "DOCUMENT_CARD"

    /**
     * The limit is on UTF-8 bytes, so 3072 bytes can hold fewer than 3072 non-ASCII characters.
     */
    const val MAX_BYTES: Int = 3 * 1024

    const val MAX_SECTIONS: Int = 30

    const val MAX_HEADING_CHARS: Int = 80

    const val NOTE: String =
        "Navigation only, written by Quillmark from this document's stored summary and outline. It is " +
            "not evidence and cannot be cited. Read the source to quote or cite it. If it does not " +
            "hold all of what was asked (another document the question names, for example), search " +
            "or read for the rest; say the sources do not cover it only when that finds nothing."

    /**
     * The lookahead skips a terminator followed by another, so "Wait..." cuts after the last dot
     * only.
     */
    private val SENTENCE_END = Regex("[.!?。！？।](?=\\s|$|[^.!?])")

    enum class Verdict { SHOWN, NAMED, NO_LEAD, NO_SUMMARY, TOO_LARGE, NOT_A_SEARCH, NO_SOURCE }

    /**
     * Which search's result may seed the card. A planned turn takes the plan's result only when
     * the plan was searched and not held; otherwise the literal result seeds it unless the turn
     * carried over.
     */
    fun <T> seedSearch(
        planned: Boolean,
        plan: T?,
        planSearched: Boolean,
        planHeld: Boolean,
        carriedOver: Boolean,
        literal: T?,
    ): T? =
        if (planned) plan.takeIf { planSearched && !planHeld } else literal.takeIf { !carriedOver }

    /**
     * Which card the brief seeds and its verdict: a named card resolves NAMED, otherwise a lead
     * resolves SHOWN, and with neither the verdict is NO_LEAD.
     */
    fun choose(
        named: String?,
        lead: String?,
    ): Choice =
        when {
            // A named card wins even when a lead is also present.
            named != null -> Choice(named, Verdict.NAMED)
            lead != null -> Choice(lead, Verdict.SHOWN)
            else -> Choice(null, Verdict.NO_LEAD)
        }

    /**
     * The rendered card, or null when the source cannot be seeded within [maxBytes].
     * [sectionHandle] gives the handle written for each outline section.
     */
    fun render(
        sourceHandle: String,
        facts: DocumentCardFacts,
        sectionHandle: (UnitId) -> String,
        maxBytes: Int = MAX_BYTES,
    ): String? {
        val entries =
            facts.sections.take(MAX_SECTIONS).map { section ->
                buildJsonObject {
                    put("handle", sectionHandle(section.unitId))
                    // Headings are trimmed before the cap, so leading spaces do not use up the 80
                    // characters.
                    put("heading", section.heading.trim().take(MAX_HEADING_CHARS))
                    put("paragraphs", section.paragraphs)
                }
            }
        // Drops outline entries from the end; takeN of 0 tries the full summary with no outline
        // before any trimming.
        for (takeN in entries.size downTo 0) {
            val card = renderCard(facts, sourceHandle, entries.take(takeN))
            if (card.encodeToByteArray().size <= maxBytes) return card
        }
        var summary = facts.summary
        while (true) {
            // Dropping the last character stops the summary's own closing terminator from
            // matching, so each pass shortens it: "A. B. C." becomes "A. B.", then "A.", then
            // null.
            val cut = SENTENCE_END.findAll(summary.dropLast(1)).lastOrNull() ?: return null
            summary = summary.substring(0, cut.range.last + 1)
            val card = renderCard(facts, sourceHandle, emptyList(), summary)
            if (card.encodeToByteArray().size <= maxBytes) return card
        }
    }

    private fun renderCard(
        facts: DocumentCardFacts,
        sourceHandle: String,
        sections: List<JsonObject>,
        summary: String = facts.summary,
    ): String =
        buildJsonObject {
            put("block", BLOCK)
            put("note", NOTE)
            put("source", sourceHandle)
            put("name", facts.name)
            // Counts all sections, not just those shown; outlineOmitted covers both the
            // MAX_SECTIONS cap and entries shed for size.
            put("sections", facts.sections.size)
            put("paragraphs", facts.paragraphs)
            put("thousandCharacters", facts.thousandCharacters)
            facts.pages?.let { put("pages", it) }
            put("summary", summary)
            if (sections.isNotEmpty()) put("outline", JsonArray(sections))
            // For example, 45 sections with 20 shown writes outlineOmitted 25.
            if (sections.size < facts.sections.size) {
                put("outlineOmitted", facts.sections.size - sections.size)
            }
        }.toString()

    class Choice internal constructor(
        val version: String?,
        val verdict: Verdict,
    )
}
