package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.settings.ExactProductFactKind
import com.dordatro.desktop.core.settings.SelfKnowledgeConfig

/**
 * Matches a question against the configured exact product-fact patterns.
 *
 * A question is recognised only when the whole trimmed text matches one of the
 * valid patterns; the first matching pattern decides the fact kind.
 */
class ExactProductFactResponder(config: SelfKnowledgeConfig) {
    /**
     * Entries failing isValid() are dropped. Config order is kept, so when several patterns match,
     * the earliest one decides the kind.
     */
    private val patterns: List<Pair<ExactProductFactKind, Regex>> = config.exactPatterns
        .filter { it.isValid() }
        .map { ExactProductFactKind.valueOf(it.fact) to Regex(it.regex) }

    fun match(question: String): ExactProductQuestion? {
        val text = question.trim()
        // Text over 200 characters after trimming is never matched, so no regex runs on it.
        if (text.length > MAX_QUESTION_LENGTH) return null
        // A FORMAT_SUPPORT match without a usable format yields null, so the search continues with
        // the next pattern.
        return patterns.firstNotNullOfOrNull { (kind, pattern) ->
            pattern.matchEntire(text)?.let { toQuestion(kind, it) }
        }
    }

    private fun toQuestion(kind: ExactProductFactKind, match: MatchResult): ExactProductQuestion? {
        // An unmatched optional group gives "", which becomes null here. A capture of "PDF"
        // becomes "pdf".
        val format = match.groupValues.getOrNull(1)?.takeIf { it.isNotBlank() }?.lowercase()
        // A format-support question without a captured format is not answered here.
        if (kind == ExactProductFactKind.FORMAT_SUPPORT && format == null) return null
        return ExactProductQuestion(kind = kind, format = format)
    }

    private companion object {
        const val MAX_QUESTION_LENGTH = 200
    }
}
