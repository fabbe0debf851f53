package com.dordatro.desktop.core.search.retrieve

import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.search.SearchError
import com.dordatro.desktop.core.search.SearchException
import com.dordatro.desktop.database.workspace.DocumentChunkFtsQueries
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The lexical (BM25) channel: a [LexicalRetriever] implemented over the
 * [WorkspaceDatabase] FTS queries.
 *
 * Ranking happens in the FTS query, eligibility (active document, usable chunk) is checked
 * afterwards over the ranked rowids. When too few ranked hits survive the filter, the BM25
 * window grows by [WINDOW_GROWTH] for up to [MAX_ROUNDS] rounds; if that still can't fill
 * the page, the bounded `searchBm25` query is used instead.
 */
class SqlDelightLexicalRetriever(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : LexicalRetriever {

    override suspend fun search(
        brainId: String,
        ftsExpression: String,
        limit: Int,
        documentIds: Collection<DocumentId>?,
    ): List<LexicalHit> = try {
        withContext(ioDispatcher) {
            val queries = database.documentChunkFtsQueries
            // null documentIds searches the whole brain with rank-first eligibility (the
            // over-fetch loop in rankedThenEligible). A non-null collection confines the BM25
            // ranking itself to those documents' chunks; even the empty set goes through the
            // query rather than being skipped.
            val rows = if (documentIds == null) {
                rankedThenEligible(queries, brainId, ftsExpression, limit)
            } else {
                queries.searchBm25InDocuments(
                    brainId = brainId,
                    documentIds = documentIds.map { it.value },
                    match = ftsExpression,
                    limit = limit.toLong(),
                ).executeAsList().map { it.chunk_id to it.score }
            }
            rows.mapNotNull { (chunkId, score) ->
                // chunk_id is nullable in the generated rows; rows without one are skipped.
                chunkId?.let { LexicalHit(chunkId = DocumentChunkId(it), score = score) }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown unchanged so it is never wrapped as a SearchException by the
        // catch below.
        throw e
    } catch (e: Exception) {
        // Any other failure, including inside the dispatcher switch, surfaces as
        // SearchQueryFailure with the cause kept.
        throw SearchException(SearchError.SearchQueryFailure, e)
    }

    override suspend fun searchTitle(
        brainId: String,
        ftsExpression: String,
    ): LexicalHit? = try {
        withContext(ioDispatcher) {
            val queries = database.documentChunkFtsQueries
            // FTS5 column filter `heading_path : (expr)` confines matching to the heading
            // column. Candidates are ranked in SQL; the eligibility gate runs as a second query
            // and the first eligible ranked candidate is taken.
            val ranked = queries.rankHeadingBm25(
                match = "heading_path : ($ftsExpression)",
                brainId = brainId,
                limit = TITLE_WINDOW,
            ).executeAsList()
            // Rowids are bound at most MAX_SQL_PARAMETERS per query so no single statement exceeds
            // that bound; the HashSet gives constant-time membership checks below.
            val eligibleRowids = ranked.map { it.internal_id }.chunked(MAX_SQL_PARAMETERS)
                .flatMapTo(HashSet()) { queries.selectEligibleChunkRowids(it).executeAsList() }
            // Iterating the ranked list, not the eligible set, makes the best-ranked eligible
            // heading win.
            val bm25 = ranked.firstOrNull { it.internal_id in eligibleRowids }
            bm25?.let { row ->
                row.chunk_id?.let { LexicalHit(chunkId = DocumentChunkId(it), score = row.score) }
            }
        }
    } catch (e: CancellationException) {
        // Rethrown for the same reason as in search: cancellation must not become a query failure.
        throw e
    } catch (e: Exception) {
        throw SearchException(SearchError.SearchQueryFailure, e)
    }

    /**
     * Return the top-[limit] BM25-ranked chunks that are eligible. The ranking query has no
     * eligibility predicate, so the ranked window is filtered afterwards; if fewer than [limit]
     * hits survive and the engine filled the window, the window is widened by [WINDOW_GROWTH]
     * and re-filtered, for at most [MAX_ROUNDS] rounds. After that the bounded `searchBm25`
     * query is used. Returns (chunkId, score) pairs.
     */
    private fun rankedThenEligible(
        queries: DocumentChunkFtsQueries,
        brainId: String,
        match: String,
        limit: Int,
    ): List<Pair<String?, Double>> {
        // Windows grow geometrically from twice the limit: with limit 10 the rounds fetch 20, 160
        // and 1280 ranked candidates.
        var window = FIRST_WINDOW * limit
        repeat(MAX_ROUNDS) {
            val ranked = queries.rankBm25(match, brainId, window).executeAsList()
            // Eligibility check over the ranked rowids, in chunks of MAX_SQL_PARAMETERS.
            val eligible = ranked.map { it.internal_id }.chunked(MAX_SQL_PARAMETERS)
                .flatMapTo(HashSet()) { queries.selectEligibleChunkRowids(it).executeAsList() }
            // The filter keeps rank order, so the surviving hits stay in BM25 order before being
            // cut to the limit.
            val hits = ranked.filter { it.internal_id in eligible }.take(limit)
                .map { it.chunk_id to it.score }
            // Done when we filled the page, or the engine returned fewer than `window`
            // candidates (no larger window yields more).
            if (hits.size == limit || ranked.size < window) return hits
            // Multiplies the window by WINDOW_GROWTH for the next round.
            window *= WINDOW_GROWTH
        }

        // Reached only when all MAX_ROUNDS rounds came back full yet still left the page short
        // after the eligibility filter.
        return queries.searchBm25(brainId, match, limit.toLong()).executeAsList()
            .map { it.chunk_id to it.score }
    }

    private companion object {
        /** Initial BM25 over-fetch multiple of the requested limit. */
        const val FIRST_WINDOW = 2L

        /** Widening factor per retry round. */
        const val WINDOW_GROWTH = 8L

        /** Widening rounds before falling back to the bounded search query. */
        const val MAX_ROUNDS = 3

        /** Number of rowids bound per eligibility query. */
        const val MAX_SQL_PARAMETERS = 500

        /** Number of ranked heading candidates fetched for the title search. */
        const val TITLE_WINDOW = 50L
    }

}
