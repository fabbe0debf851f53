package com.dordatro.desktop.core.search.intent

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.search.unit.LocatorQuery
import com.dordatro.desktop.core.settings.IntentsConfig
import com.dordatro.desktop.core.settings.LocationPatternKind

/**
 * Resolves document mentions and location constraints from the question alone.
 */
public class ReferenceResolver(private val config: IntentsConfig) {

    private class LocationPattern(val kind: LocationPatternKind, val regex: Regex)

    /** Patterns from config; an unknown kind or a bad regex degrades to "pattern skipped". */
    private val locationPatterns: List<LocationPattern> = config.locationPatterns.mapNotNull { raw ->
        val kind = LocationPatternKind.entries.firstOrNull { it.name == raw.kind }
            ?: return@mapNotNull null
        /**
         * An invalid regex throws when compiled here, so the pattern is dropped instead of failing
         * construction of the whole resolver.
         */
        runCatching { LocationPattern(kind, Regex(raw.regex)) }.getOrNull()
    }

    /**
     * @param question the question alone and unmodified.
     * @param previousCitedDocumentIds the documents the previous answer cited; a
     * single distinct one may be carried over.
     */
    public fun resolve(
        question: String,
        documents: List<ScopedDocument>,
        previousCitedDocumentIds: List<DocumentId> = emptyList(),
    ): ResolvedReference {
        val mention = findMention(question, documents)
        val locator = findLocation(question)
        // With two or more equally long matches this is null, and the matches stay only in
        // candidates.
        val document = mention?.documents?.singleOrNull()
        val candidates = mention?.documents.orEmpty()

        // Carry-over is only used without an explicit mention.
        if (document == null && candidates.isEmpty() && locator != null) {
            // A document is carried over only when the question states a position but names no
            // document. A question with no locator never inherits one.
            val carried = carryOver(documents, previousCitedDocumentIds)
            return ResolvedReference(
                document = carried,
                candidates = emptyList(),
                locator = locator,
                mentionRange = null,
                carriedOver = carried != null,
            )
        }
        return ResolvedReference(
            document = document,
            candidates = candidates,
            locator = locator,
            mentionRange = mention?.range,
            carriedOver = false,
        )
    }

    /** Carries over the single previously cited document when it is in scope;
     * without a single previous citation, falls back to the only document in scope. */
    private fun carryOver(
        documents: List<ScopedDocument>,
        previousCitedDocumentIds: List<DocumentId>,
    ): ScopedDocument? {
        // Repeated citations of one document count as one. If the single cited document is out of
        // scope, the result is null, with no fallback to the only document in scope.
        val cited = previousCitedDocumentIds.distinct().singleOrNull()?.value
        if (cited != null) return documents.firstOrNull { it.documentId.value == cited }
        return documents.singleOrNull()
    }

    // --- document mention ----------------------------------------------------

    private class Mention(val documents: List<ScopedDocument>, val range: IntRange)

    /**
     * The longest matching name wins outright; equal-length matches at the same
     * position (two documents sharing a display name) form an ambiguous
     * candidate set.
     */
    private fun findMention(question: String, documents: List<ScopedDocument>): Mention? {
        val folded = NameFold.fold(question)
        var best: Mention? = null

        for (document in documents) {
            val range = matchName(question, folded, document.displayName) ?: continue
            val currentBest = best
            best = when {
                // A longer match always replaces a shorter one. An equal-length match at a
                // different position keeps whichever document came first in the list.
                currentBest == null || range.length > currentBest.range.length ->
                    Mention(listOf(document), range)
                range.length == currentBest.range.length && range.first == currentBest.range.first ->
                    Mention(currentBest.documents + document, range)
                else -> currentBest
            }
        }
        return best
    }

    /** Folded whole-word match of the full name, else of the configured stem. */
    private fun matchName(question: String, folded: String, displayName: String): IntRange? {
        val nameFolded = NameFold.fold(displayName).trim()
        if (nameFolded.isEmpty()) return null

        // The full name is tried before the stem, so a name written with its extension never
        // depends on the token threshold.
        nameFolded.asWholeWordIn(folded)?.let { return it }

        // The stem form is only trusted from a stem with enough tokens or a
        // quoted phrase.
        val stem = stemOf(nameFolded) ?: return null
        val range = stem.asWholeWordIn(folded) ?: return null
        val stemTokens = NameFold.WORD.findAll(stem).count()
        // A stem with fewer tokens than minMentionTokens counts only if a quote character sits on
        // both sides of it.
        return if (stemTokens >= config.minMentionTokens || question.isQuoted(range)) range else null
    }

    /** The name minus its final extension, when the extension is a known
     * document type. */
    private fun stemOf(nameFolded: String): String? {
        val dot = nameFolded.lastIndexOf('.')
        // A name with no dot, or only a leading dot, has no stem.
        if (dot <= 0) return null
        val extension = nameFolded.substring(dot + 1)
        if (extension !in config.documentExtensions.map { it.lowercase() }) return null
        return nameFolded.substring(0, dot).trim().takeIf { it.isNotEmpty() }
    }

    private fun String.asWholeWordIn(haystack: String): IntRange? {
        var searchFrom = 0
        while (true) {
            val at = haystack.indexOf(this, searchFrom)
            if (at < 0) return null
            val end = at + length
            // Index -1 and the end of the string both count as boundaries. For example, "plan"
            // inside "planning" is rejected and the search moves on.
            if (haystack.getOrNull(at - 1).isBoundary() && haystack.getOrNull(end).isBoundary()) {
                return at until end
            }
            // Advancing by one position finds overlapping occurrences that a later whole-word
            // check may accept.
            searchFrom = at + 1
        }
    }

    private fun Char?.isBoundary(): Boolean = this == null || !isLetterOrDigit()

    private fun String.isQuoted(range: IntRange): Boolean {
        val before = getOrNull(range.first - 1)
        val after = getOrNull(range.last + 1)
        return before != null && after != null && before in QUOTES && after in QUOTES
    }

    // --- position constraint -------------------------------------------------

    private fun findLocation(question: String): LocatorQuery? {
        for (pattern in locationPatterns) {
            val match = pattern.regex.find(question) ?: continue
            // A pattern that matches but cannot be converted, such as digits too large for Int,
            // falls through to the next pattern. The first convertible pattern in config order
            // wins.
            return pattern.kind.toLocator(match) ?: continue
        }
        return null
    }

    private fun LocationPatternKind.toLocator(match: MatchResult): LocatorQuery? {
        // A missing group becomes an empty string, which makes numeric kinds yield null.
        val first = match.groupValues.getOrNull(1)?.trim().orEmpty()
        val second = match.groupValues.getOrNull(2)?.trim().orEmpty()
        return when (this) {
            LocationPatternKind.PAGE -> first.toIntOrNull()?.let(LocatorQuery::Page)
            LocationPatternKind.PAGE_RANGE -> pair(first, second)?.let { LocatorQuery.PageRange(it.first, it.second) }
            LocationPatternKind.LINE -> first.toIntOrNull()?.let { LocatorQuery.Lines(it, it) }
            LocationPatternKind.LINE_RANGE -> pair(first, second)?.let { LocatorQuery.Lines(it.first, it.second) }
            LocationPatternKind.HEADING -> first.takeIf { it.isNotEmpty() }?.let(LocatorQuery::HeadingPath)
            LocationPatternKind.LABEL -> first.takeIf { it.isNotEmpty() }?.let(LocatorQuery::Label)
        }
    }

    private fun pair(a: String, b: String): Pair<Int, Int>? {
        val x = a.toIntOrNull() ?: return null
        val y = b.toIntOrNull() ?: return null
        // Reversed bounds are swapped, so "9-4" becomes 4 to 9.
        return if (x <= y) Pair(x, y) else Pair(y, x)
    }

    /**
     * Both bounds are inclusive, so 3..7 has length 5.
     */
    private val IntRange.length: Int get() = last - first + 1

    private companion object {
        val QUOTES: Set<Char> = setOf('"', '\u201C', '\u201D', '\'', '\u2018', '\u2019')
    }
}
