package com.dordatro.desktop.core.summarize

import com.dordatro.desktop.core.domain.knowledge.SummaryMethod
import com.dordatro.desktop.core.embedding.EmbeddingModel
import com.dordatro.desktop.core.settings.SummariesConfig

/**
 * Extractive summarization:
 *
 * 1. split the texts into sentences
 * 2. embed every sentence with the [EmbeddingModel]
 * 3. rank sentences with [LexRank] and select those that fit the character
 *    budget
 *
 * Inputs with more than [SummariesConfig.maxSentencesPerSection] sentences are
 * summarised with medoid selection instead, keeping the chosen sentences in
 * source order.
 */
class ExtractiveSummarizer(
    private val embeddingModel: EmbeddingModel,
    private val config: SummariesConfig,
) {

    data class Result(
        val text: String,
        val sentenceCount: Int,
        val method: SummaryMethod,
    ) {
        companion object {
            /**
             * Reports LEXRANK even when medoid selection chose nothing.
             */
            val EMPTY = Result(text = "", sentenceCount = 0, method = SummaryMethod.LEXRANK)
        }
    }

    private val splitter = SentenceSplitter(config.minSentenceChars)

    suspend fun summarize(
        texts: List<String>,
        language: String?,
        maxChars: Int,
    ): Result {
        val sentences = texts
            .flatMap { splitter.split(it, language).map { sentence -> sentence.text } }
        // Returns before any embedding call when the texts yield no sentences.
        if (sentences.isEmpty()) return Result.EMPTY

        val vectors = sentences.map { embeddingModel.embed(it) }
        // Every sentence after the first also costs one separating space.
        val lengths = IntArray(sentences.size) { i -> sentences[i].length + (if (i > 0) 1 else 0) }

        val (chosen, method) = if (sentences.size > config.maxSentencesPerSection) {
            Pair(
                fitInOrder(LexRank.medoids(vectors, sentences.size), lengths, maxChars),
                SummaryMethod.MEDOID,
            )
        } else {
            val scores = LexRank.scores(vectors, config.damping, config.iterations)
            Pair(LexRank.select(scores, lengths, maxChars), SummaryMethod.LEXRANK)
        }
        // When no sentence fits, for example when maxChars is below every length, the result is
        // empty rather than overlong.
        if (chosen.isEmpty()) return Result.EMPTY

        return Result(
            text = chosen.joinToString(" ") { sentences[it] },
            sentenceCount = chosen.size,
            method = method,
        )
    }

    private fun fitInOrder(candidates: List<Int>, lengths: IntArray, maxChars: Int): List<Int> {
        val chosen = mutableListOf<Int>()
        var characters = 0
        // Greedy fill that skips a sentence too long for the remaining budget but keeps trying
        // later ones. With maxChars 100 and lengths 60, 50, 30 it takes 60 and 30, for 90.
        for (index in candidates) {
            if (characters + lengths[index] <= maxChars) {
                chosen.add(index)
                characters += lengths[index]
            }
        }
        // Sorting puts the chosen indices back in source order, whatever order the candidates came
        // in.
        return chosen.sorted()
    }
}
