/*
 * Ranks help topics against a query with BM25, using term counts built once at construction.
 * Search tokenizes the query, scores each topic, drops zero scores and returns at most limit hits.
 */
package com.dordatro.desktop.core.product

import java.text.Normalizer
import java.util.Locale
import kotlin.math.ln

class HelpIndex(private val topics: List<HelpTopic>) {
    // The title is counted twice so it weighs more than the body.
    private val documents = topics.map { topic ->
        tokens("${topic.title} ${topic.title} ${topic.body}").groupingBy { it }.eachCount()
    }
    /**
     * With no topics the average is NaN, so it falls back to 1.0.
     */
    private val averageLength = documents.map { it.values.sum() }.average().takeUnless(Double::isNaN) ?: 1.0
    private val documentFrequency = documents.flatMap { it.keys }.groupingBy { it }.eachCount()

    fun search(query: String, limit: Int): List<HelpHit> {
        val terms = tokens(query).distinct()
        if (terms.isEmpty()) return emptyList()
        // Equal scores are ordered by topicId, so the result order is stable.
        return topics.indices
            .map { index -> HelpHit(topics[index], score(index, terms)) }
            .filter { it.score > 0 }
            .sortedWith(compareByDescending<HelpHit> { it.score }.thenBy { it.topic.topicId })
            .take(limit)
    }

    // BM25 relevance of the document at [index] for the given query terms.
    private fun score(index: Int, terms: List<String>): Double {
        val document = documents[index]
        val length = document.values.sum().toDouble()
        return terms.sumOf { term ->
            val tf = document[term]?.toDouble() ?: return@sumOf 0.0
            val df = documentFrequency[term] ?: 0
            // With 4 topics and a df of 4, idf is ln(1 + 0.5/4.5) ≈ 0.105, so terms found in every
            // topic still count a little.
            val idf = ln(1.0 + (topics.size - df + IDF_SMOOTHING) / (df + IDF_SMOOTHING))
            idf * (tf * (K1 + 1)) / (tf + K1 * (0.25 + B * length / averageLength))
        }
    }

    companion object {
        /**
         * Splits NFKC-normalized, lowercased text on runs of characters that are neither letters
         * nor digits, and drops one-character tokens.
         */
        fun tokens(text: String): List<String> =
            Normalizer.normalize(text, Normalizer.Form.NFKC)
                .lowercase(Locale.ROOT)
                .split(NON_WORD)
                .filter { it.length >= 2 }

        private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
        private const val K1 = 1.2
        private const val B = 0.75
        private const val IDF_SMOOTHING = 0.5
    }
}
