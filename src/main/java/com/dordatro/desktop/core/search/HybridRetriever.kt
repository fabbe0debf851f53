package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.search.retrieve.LexicalRetriever
import com.dordatro.desktop.core.search.retrieve.SemanticRetriever
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the BM25 branch, the semantic branch, and (when enabled) the title
 * vote concurrently, then fuses the results with [ReciprocalRankFusion].
 * A branch that fails with [SearchException] degrades instead of aborting —
 * unless BOTH independent lanes fail, in which case that error propagates
 * (see [DegradedMode]).
 */
class HybridRetriever(
    private val lexical: LexicalRetriever,
    private val semantic: SemanticRetriever,
    private val logger: Logger,
) {
    /**
     * Exactly one of hits or failure is non-null.
     */
    private class BranchResult<T>(val hits: List<T>?, val failure: SearchException?)

    /**
     * Only SearchException is caught. Any other exception fails the coroutineScope and cancels the
     * sibling branches.
     */
    private suspend fun <T> branchResult(block: suspend () -> List<T>): BranchResult<T> = try {
        BranchResult(block(), null)
    } catch (e: SearchException) {
        BranchResult(null, e)
    }

    /**
     * @param rawQuery Query handed to the semantic branch.
     * @param ftsExpression Expression handed to the BM25 branch and the title
     * vote; when null, both are skipped.
     */
    suspend fun retrieve(
        brainId: String,
        rawQuery: String,
        ftsExpression: String?,
        config: SearchConfig,
        mode: RetrievalMode = RetrievalMode.HYBRID,
        documentIds: Collection<DocumentId>? = null,
    ): RetrievalResult = coroutineScope {
        val bm25 = if (mode != RetrievalMode.SEMANTIC_ONLY && ftsExpression != null) {
            async { branchResult { lexical.search(brainId, ftsExpression, config.maxBm25Candidates, documentIds) } }
        } else {
            null
        }
        val semantic = if (mode != RetrievalMode.BM25_ONLY) {
            async { branchResult { semantic.search(brainId, rawQuery, config.maxSemanticCandidates, documentIds) } }
        } else {
            null
        }
        val titleVote = if (config.titleVote && mode == RetrievalMode.HYBRID && documentIds == null && ftsExpression != null) {
            // listOfNotNull turns a missing title match into an empty list.
            async { branchResult { listOfNotNull(lexical.searchTitle(brainId, ftsExpression)) } }
        } else {
            null
        }

        val bm25Result = bm25?.await()
        val semanticResult = semantic?.await()

        // If BOTH independent lanes fail, surface the real error instead of
        // silently returning "no results". The first failure is thrown; the
        // second is attached as a suppressed exception.
        val activeResults = listOfNotNull(bm25Result, semanticResult)
        val failures = activeResults.mapNotNull { it.failure }
        // The isNotEmpty check stops a throw on an empty list when no lane ran (0 == 0). A single
        // active lane that fails counts as all lanes failing, so it throws. The title vote is not
        // a lane here.
        if (failures.isNotEmpty() && failures.size == activeResults.size) {
            throw failures.first().apply {
                failures.drop(1).forEach { this.addSuppressed(it) }
            }
        }

        val degradedMode = when {
            mode != RetrievalMode.HYBRID -> DegradedMode.NONE
            // Both failures cannot reach this point, so checking BM25 first decides nothing.
            bm25Result?.failure != null -> DegradedMode.LEXICAL_UNAVAILABLE
            semanticResult?.failure != null -> DegradedMode.SEMANTIC_UNAVAILABLE
            else -> DegradedMode.NONE
        }
        if (degradedMode != DegradedMode.NONE) {
            // A degraded mode is reached only when one of two active lanes failed, so failures
            // holds exactly one entry.
            logger.warn("search_branch_degraded", "mode" to degradedMode.name, "errorCode" to failures.first().error.code)
        }

        // This is awaited only after the both-failed check. If that check throws, coroutineScope
        // cancels this pending vote.
        val titleResult = titleVote?.await()
        if (titleResult?.failure != null) {
            logger.warn("search_title_vote_failed", "errorCode" to titleResult.failure.error.code)
        }

        // A skipped or failed branch contributes no hits and a candidate count of 0.
        val bm25Hits = bm25Result?.hits ?: emptyList()
        val semanticHits = semanticResult?.hits ?: emptyList()
        val titleHit = titleResult?.hits?.firstOrNull()

        RetrievalResult(
            candidates = ReciprocalRankFusion.fuse(
                bm25 = bm25Hits,
                semantic = semanticHits,
                rrfK = config.rrfK,
                maxCandidates = config.maxFusedCandidates,
                title = titleHit,
            ),
            degraded = degradedMode,
            bm25Count = bm25Hits.size,
            semanticCount = semanticHits.size,
        )
    }
}
