/*
 * Routes a question to one of six intents by testing, in fixed priority, a resolved locator, an
 * exact term with a document mention, an exhaustive cue, a document mention alone, then a global
 * cue, else a brain-wide semantic query. Cue patterns are compiled once from configuration and run
 * against the question with its mention blanked out.
 */
package com.dordatro.desktop.core.search.intent

import com.dordatro.desktop.core.search.QueryNormalizer
import com.dordatro.desktop.core.settings.IntentsConfig

/**
 * Deterministic query router. Picks a [QueryIntent] from the question text and
 * the [ResolvedReference], using the configured identifier patterns, exhaustive
 * cues and global cues. Patterns that fail to compile are skipped.
 */
class IntentRouter(
    config: IntentsConfig,
) {
    /**
     * An invalid pattern string is dropped without error, so a configuration typo silently
     * disables that pattern.
     */
    private val identifierPatterns: List<Regex> =
        config.identifierPatterns.mapNotNull { runCatching { Regex(it) }.getOrNull() }
    private val exhaustiveCues: List<Regex> =
        config.exhaustiveCues.mapNotNull { runCatching { Regex(it) }.getOrNull() }
    private val globalCues: List<Regex> =
        config.globalCues.mapNotNull { runCatching { Regex(it) }.getOrNull() }
    private val stopWords: Set<String> =
        config.stopWords.mapTo(mutableSetOf()) { it.lowercase() }

    /** Quoted phrases and identifier-pattern matches in [text], without duplicates. */
    fun literals(text: String): List<String> {
        val quoted = QUOTED.findAll(text).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }
        val identifiers = identifierPatterns.flatMap { re -> re.findAll(text).map { it.value } }
        // distinct keeps first occurrences, so quoted phrases come before identifier matches in
        // the result.
        return (quoted + identifiers).distinct().toList()
    }

    fun route(question: String, reference: ResolvedReference): RoutedQuery {
        val queryText = withoutMention(question, reference)
        val quoted = QUOTED.findAll(queryText).map { it.groupValues[1].trim() }.firstOrNull { it.isNotEmpty() }
        val identifier = identifierPatterns.firstNotNullOfOrNull { it.find(queryText)?.value }
        val exhaustive = exhaustiveCues.firstNotNullOfOrNull { it.find(queryText) }
        // A quoted phrase wins over an identifier; only the first nonblank quote and the first
        // matching pattern count.
        val exactTerm = quoted ?: identifier
        return when {
            // The first true branch wins, so a locator overrides every cue, and an exact term
            // without a document mention falls through to the later branches.
            reference.locator != null -> RoutedQuery(
                intent = QueryIntent.DIRECT_SOURCE_READ,
                reference = reference,
                exactPhrase = null,
                searchTerms = emptyList(),
            )

            exactTerm != null && reference.mentionsDocument -> RoutedQuery(
                intent = QueryIntent.EXACT_DOCUMENT_SEARCH,
                reference = reference,
                exactPhrase = exactTerm,
                searchTerms = emptyList(),
            )

            // Only the first matching cue's range is cut out; e.g. with a cue matching "every",
            // "list every invoice" yields terms from "list  invoice".
            exhaustive != null -> RoutedQuery(
                intent = QueryIntent.EXHAUSTIVE_DOCUMENT_SEARCH,
                reference = reference,
                exactPhrase = null,
                searchTerms = searchTerms(queryText.removeRange(exhaustive.range).toString()),
            )

            reference.mentionsDocument -> RoutedQuery(
                intent = QueryIntent.SEMANTIC_DOCUMENT_QUERY,
                reference = reference,
                exactPhrase = null,
                searchTerms = emptyList(),
            )

            globalCues.any { it.containsMatchIn(queryText) } -> RoutedQuery(
                intent = QueryIntent.GLOBAL_SUMMARY,
                reference = reference,
                exactPhrase = null,
                searchTerms = emptyList(),
            )

            else -> RoutedQuery(
                intent = QueryIntent.BRAIN_SEMANTIC_QUERY,
                reference = reference,
                exactPhrase = null,
                searchTerms = emptyList(),
            )
        }
    }

    // Blanks out the mention with spaces so the remaining offsets stay unchanged.
    private fun withoutMention(question: String, reference: ResolvedReference): String {
        val range = reference.mentionRange ?: return question
        // A mention range 4..9 becomes 6 spaces.
        return question.replaceRange(range, " ".repeat(range.last - range.first + 1))
    }

    private fun searchTerms(text: String): List<String> {
        val terms = QueryNormalizer.tokenize(text).distinctBy { it.lowercase() }
        val meaningful = terms.filter { it.lowercase() !in stopWords }
        // When every token is a stop word the unfiltered tokens are kept instead; at most
        // MAX_TERMS are returned.
        return meaningful.ifEmpty { terms }.take(MAX_TERMS)
    }

    private companion object {
        /**
         * Accepts a straight or left curly opening quote and a straight or right curly closing
         * quote around 1 to 200 quote-free characters.
         */
        val QUOTED = Regex("[\"“]([^\"“”]{1,200})[\"”]")

        @Deprecated("") const val MAX_TERMS = 8
    }
}
