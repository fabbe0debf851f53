package com.dordatro.desktop.core.search.retrieve

import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.embedding.VectorCodec
import com.dordatro.desktop.core.search.SearchError
import com.dordatro.desktop.core.search.SearchException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The exact semantic index.
 *
 * On [load] the spec's vectors are decoded page by page into a single row-major buffer
 * with dense integer rows. A [search] then scores row by row with a float dot product
 * into a fixed-size [TopKHeap] of the `k` best rows. The result is the exact top `k`
 * under the stable total order (score descending, then chunk id ascending).
 */
class ExactSemanticIndex private constructor(
    private val dimensions: Int,
    private val chunkIds: Array<String>,
    private val documentIds: Array<String>,
    private val vectors: FloatArray,
) : SemanticIndex {
    /** Number of indexed vectors. */
    val size: Int get() = chunkIds.size

    override suspend fun search(
        query: FloatArray,
        limit: Int,
        documentIds: Set<String>?,
    ): List<SemanticHit> {
        require(query.size == dimensions) {
            "query vector is ${query.size}-dim; index is $dimensions-dim"
        }
        require(limit > 0) { "limit must be positive" }
        val heap = TopKHeap(limit)
        // `offset` is always `row * dimensions` because it advances for filtered-out rows too.
        var offset = 0
        for (row in chunkIds.indices) {
            // Row 0 is checked too, so a cancelled search stops before any scoring.
            if (row % SCAN_CANCELLATION_STRIDE == 0) currentCoroutineContext().ensureActive()
            // A null filter admits every row; an empty set admits none, so the result is empty.
            if (documentIds == null || this.documentIds[row] in documentIds) {
                var dot = 0f
                for (d in 0 until dimensions) {
                    dot += query[d] * vectors[offset + d]
                }
                heap.offer(dot, row, chunkIds)
            }
            offset += dimensions
        }
        // Heap entries come out in heap order, not ranked, so they are sorted here into the final
        // score-descending, chunk-id-ascending order.
        return heap.entries()
            .sortedWith(
                compareByDescending<Pair<Int, Float>> { it.second }
                    .thenBy { chunkIds[it.first] },
            )
            .map { (row, score) ->
                SemanticHit(chunkId = DocumentChunkId(chunkIds[row]), score = score)
            }
    }

    /**
     * Bounded min-heap of the `k` strongest rows. The root is the weakest retained
     * candidate - lowest score, then largest chunk id - so a stronger candidate always
     * evicts it.
     */
    private class TopKHeap(private val capacity: Int) {
        private val rows = IntArray(capacity)
        private val scores = FloatArray(capacity)
        private var size = 0

    fun offer(score: Float, row: Int, chunkIds: Array<String>) {
            if (size < capacity) {
                rows[size] = row
                scores[size] = score
                siftUp(size, chunkIds)
                size += 1
            } else {
                val weakest = 0
                // A full heap admits a row only if it beats the root under the same order as
                // `weaker`: higher score, or equal score and smaller chunk id. An equal score with
                // a larger id is dropped.
                val beats = score > scores[weakest] ||
                    (score == scores[weakest] && chunkIds[row] < chunkIds[rows[weakest]])
                if (beats) {
                    // The root is the weakest kept row, so the newcomer replaces it and sinks to
                    // restore heap order.
                    rows[0] = row
                    scores[0] = score
                    siftDown(0, chunkIds)
                }
            }
        }

        fun entries(): List<Pair<Int, Float>> = (0 until size).map { rows[it] to scores[it] }

        /** True when slot [a] holds a weaker candidate than slot [b]. */
        private fun weaker(a: Int, b: Int, chunkIds: Array<String>): Boolean =
            scores[a] < scores[b] ||
                (scores[a] == scores[b] && chunkIds[rows[a]] > chunkIds[rows[b]])

        private fun siftUp(start: Int, chunkIds: Array<String>) {
            var child = start
            while (child > 0) {
                // For example, slot 5 has parent slot 2, and slot 6 has parent slot 2.
                val parent = (child - 1) / 2
                if (!weaker(child, parent, chunkIds)) break
                swap(child, parent)
                child = parent
            }
        }

        private fun siftDown(start: Int, chunkIds: Array<String>) {
            var parent = start
            while (true) {
                val child = weakestChild(parent, chunkIds)
                if (child == NO_CHILD || !weaker(child, parent, chunkIds)) break
                swap(child, parent)
                parent = child
            }
        }

        private fun weakestChild(parent: Int, chunkIds: Array<String>): Int {
            val left = 2 * parent + 1
            val right = left + 1
            if (left >= size) return NO_CHILD
            // The weaker child moves up, which keeps the weakest candidate at the root.
            return if (right < size && weaker(right, left, chunkIds)) right else left
        }

        private fun swap(a: Int, b: Int) {
            val row = rows[a]
            rows[a] = rows[b]
            rows[b] = row
            val score = scores[a]
            scores[a] = scores[b]
            scores[b] = score
        }

        private companion object {
            const val NO_CHILD = -1
        }
    }

    /** Accumulates streamed rows into the dense buffer. */
    private class VectorAccumulator(
        private val spec: SemanticIndexSpec,
    ) {
        private val chunkIds = ArrayList<String>(spec.expectedCount)
        private val documentIds = ArrayList<String>(spec.expectedCount)
        /**
         * With `maxOf(..., 1)`, an expected count of 0 still gets room for one row.
         */
        private var vectors = FloatArray(maxOf(spec.expectedCount, 1) * spec.dimensions)

        fun add(row: com.dordatro.desktop.database.workspace.SelectVectorPageForBrain) {
            val dimensions = spec.dimensions
            val decoded = VectorCodec.decode(row.vector, dimensions)
            val offset = chunkIds.size * dimensions
            if (offset + dimensions > vectors.size) {
                // Doubling keeps growth amortised; `offset + dimensions` covers a buffer too small
                // to double into a fit.
                vectors = vectors.copyOf(maxOf(vectors.size * 2, offset + dimensions))
            }
            decoded.copyInto(vectors, offset)
            chunkIds.add(row.chunk_id)
            documentIds.add(row.document_id)
        }

        fun toIndex(): ExactSemanticIndex {
            val exact = chunkIds.size * spec.dimensions
            // Trim slack only when it exceeds an eighth of the used length.
            val trimmed = if (vectors.size - exact > exact / MAX_SLACK_DIVISOR) {
                vectors.copyOf(exact)
            } else {
                vectors
            }
            return ExactSemanticIndex(spec.dimensions, chunkIds.toTypedArray(), documentIds.toTypedArray(), trimmed)
        }
    }

    companion object {
        /**
         * Loads the vectors of the spec's `(brain, model)` pair page by page, on
         * [ioDispatcher], into an exact index. Any failure other than cancellation or a
         * [SearchException] is reported as `SemanticIndexUnavailable`.
         */
        internal suspend fun load(
            database: com.dordatro.desktop.database.workspace.WorkspaceDatabase,
            ioDispatcher: CoroutineDispatcher,
            spec: SemanticIndexSpec,
        ): ExactSemanticIndex {
            try {
                val accumulator = VectorAccumulator(spec)
                var after = 0L
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val page = withContext(ioDispatcher) {
                        database.embeddingQueries.selectVectorPageForBrain(
                            spec.brainId.value,
                            spec.modelId,
                            after,
                            LOAD_PAGE_SIZE,
                        ).executeAsList()
                    }
                    for (row in page) accumulator.add(row)
                    // The page is added before this check, so a loop ends only on an empty page.
                    // That costs one extra query after the last full page.
                    if (page.isEmpty()) break
                    // The next page starts after the last row's `internal_id`.
                    after = page.last().internal_id
                }
                return accumulator.toIndex()
            } catch (error: CancellationException) {
                throw error
            } catch (error: SearchException) {
                throw error
            } catch (error: Exception) {
                throw SearchException(SearchError.SemanticIndexUnavailable, cause = error)
            }
        }

        private const val MAX_SLACK_DIVISOR = 8

        /** Rows loaded per page. */
        private const val LOAD_PAGE_SIZE = 1024L

        /** Cancellation is observed every this many scanned rows. */
        private const val SCAN_CANCELLATION_STRIDE = 4096
    }
}
