/*
 * Builds FTS5 MATCH strings from free text. tokenize splits the text into runs of letters, marks
 * and digits. normalize then lowercases the terms, dedupes them, optionally drops common words,
 * caps the count and joins the quoted terms with OR in an exact and a prefix form. For "The cat
 * AND cats" with maxTerms 5 and common words dropped, the terms are cat and cats, giving "cat" OR
 * "cats" and "cat"* OR "cats"*.
 */
package com.dordatro.desktop.core.search

import java.util.Locale

/**
 * Turns a free-text query into search terms and FTS5 MATCH expressions. Terms are runs of
 * letters and digits, as the FTS tokenizer (unicode61) splits them; every term is double-quoted,
 * so no term can carry FTS5 operator syntax.
 */
class QueryNormalizer {

    /**
     * Lowercased, deduplicated terms of [query], common words dropped when [dropCommonWords]
     * (unless nothing else is left), at most [maxTerms] of them. Terms are joined with OR.
     */
    fun normalize(query: String, maxTerms: Int, dropCommonWords: Boolean): NormalizedQuery {
        // Locale.ROOT keeps lowercasing the same whatever the user's locale. Deduping before the
        // cap keeps repeated words from taking slots.
        val all = tokenize(query).map { it.lowercase(Locale.ROOT) }.distinct()
        // A query made only of common words, such as "to be or not", keeps all of them rather than
        // searching nothing.
        val kept = if (dropCommonWords) all.filterNot { it in COMMON_WORDS }.ifEmpty { all } else all
        // A negative maxTerms makes take throw; zero leaves no term, so both expressions come back
        // null.
        val terms = kept.take(maxTerms)
        if (terms.isEmpty()) return NormalizedQuery(emptyList(), null, null)
        return NormalizedQuery(
            terms = terms,
            ftsExpression = terms.joinToString(" OR ") { quote(it) },
            prefixFtsExpression = terms.joinToString(" OR ") { quote(it) + "*" },
        )
    }

    companion object {
        /**
         * Marks are included so a combining accent stays inside its word; any other character,
         * such as '-' or '@', splits terms.
         */
        private val TOKEN = Regex("[\\p{L}\\p{M}\\p{N}]+")

        /** Words too common to narrow a search (lowercase). */
        val COMMON_WORDS: Set<String> = setOf(
            "a", "about", "above", "after", "again", "against", "all", "am", "an", "and", "any", "are",
            "as", "at", "be", "because", "been", "before", "being", "below", "between", "both", "but",
            "by", "can", "could", "did", "do", "does", "doing", "down", "during", "each", "few", "for",
            "from", "further", "had", "has", "have", "having", "he", "her", "here", "hers", "herself",
            "him", "himself", "his", "how", "i", "if", "in", "into", "is", "it", "its", "itself", "just",
            "me", "more", "most", "my", "myself", "no", "nor", "not", "now", "of", "off", "on", "once",
            "only", "or", "other", "our", "ours", "ourselves", "out", "over", "own", "same", "she",
            "should", "so", "some", "such", "than", "that", "the", "their", "theirs", "them",
            "themselves", "then", "there", "these", "they", "this", "those", "through", "to", "too",
            "under", "until", "up", "very", "was", "we", "were", "what", "when", "where", "which",
            "while", "who", "whom", "why", "will", "with", "would", "you", "your", "yours", "yourself",
            "yourselves",
        )

        /** The terms of [text] in order, case kept. */
        fun tokenize(text: String): List<String> = TOKEN.findAll(text).map { it.value }.toList()

        /**
         * FTS5 writes a quote inside a quoted string as two quotes.
         */
        private fun quote(term: String): String = "\"" + term.replace("\"", "\"\"") + "\""
    }
}
