package com.dordatro.desktop.core.summarize

import kotlin.math.sqrt

/**
 * LexRank-style centrality: rank sentences by the power-iteration
 * stationary distribution of a cosine-similarity graph — central sentences describe the
 * document's topic.
 */
object LexRank {

    /** One stationary-distribution score per sentence vector; empty input yields empty output. */
    fun scores(
        vectors: List<FloatArray>,
        damping: Double,
        iterations: Int,
    ): DoubleArray {
        val n = vectors.size
        if (n == 0) return DoubleArray(0)
        // A lone sentence takes all the mass, so no graph is built.
        if (n == 1) return doubleArrayOf(1.0)

        // Row-stochastic transition matrix over centrality-only edges: the self-edge is zeroed so
        // rows normalise over *other* sentences, and negative cosine similarity is clamped to no edge.
        val m = Array(n) { i ->
            val row = DoubleArray(n) { j ->
                if (i == j) 0.0 else cosine(vectors[i], vectors[j]).coerceAtLeast(0.0)
            }
            val sum = row.sum()
            // A row with no positive similarity becomes uniform, so each row still sums to 1 and
            // total score stays 1.
            if (sum > 0) DoubleArray(n) { row[it] / sum } else DoubleArray(n) { 1.0 / n }
        }
        var scores = DoubleArray(n) { 1.0 / n }
        // For example, damping 0.85 and n = 4 give a teleport of 0.0375 per sentence every step.
        val teleport = (1 - damping) / n
        repeat(iterations) {
            val next = DoubleArray(n) { j ->
                var acc = 0.0
                // Column j collects the mass that flows into sentence j from every sentence i.
                for (i in 0 until n) acc += m[i][j] * scores[i]
                teleport + damping * acc
            }
            scores = next
        }
        return scores
    }

    /** Indices of the [count] vectors closest (by cosine) to the centroid; ties → lower index. */
    fun medoids(vectors: List<FloatArray>, count: Int): List<Int> {
        if (vectors.isEmpty() || count <= 0) return emptyList()
        val dim = vectors.first().size
        val centroid = FloatArray(dim)
        for (v in vectors) for (d in 0 until dim) centroid[d] += v[d]
        for (d in 0 until dim) centroid[d] /= vectors.size
        return vectors.indices
            .sortedWith(compareByDescending<Int> { cosine(vectors[it], centroid) }.thenBy { it })
            .take(count)
    }

    /** Greedy by [scores] desc (ties → document order) under [maxChars], emitted in document order. */
    fun select(scores: DoubleArray, lengths: IntArray, maxChars: Int): List<Int> {
        val order = scores.indices.sortedWith(compareByDescending<Int> { scores[it] }.thenBy { it })
        val chosen = mutableListOf<Int>()
        var used = 0
        for (i in order) {
            val len = lengths[i]
            // A sentence that does not fit is skipped, not a stop, so shorter ones may still fit.
            // With a limit of 100 and lengths 80, 30, 15 in score order, 80 and 15 are chosen.
            if (used + len <= maxChars) {
                chosen += i
                used += len
            }
        }
        // Picked by score, but returned in document order.
        return chosen.sorted()
    }

    private fun cosine(a: FloatArray, b: FloatArray): Double {
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i].toDouble() * b[i]
            na += a[i].toDouble() * a[i]
            nb += b[i].toDouble() * b[i]
        }
        // A zero vector has similarity 0 to everything, which avoids dividing by zero.
        if (na == 0.0 || nb == 0.0) return 0.0
        return dot / (sqrt(na) * sqrt(nb))
    }
}
