/*
 * Builds the hybrid search stack and runs each query through one pipeline: blank-query check,
 * query normalisation, retrieval, batch hydration of chunks, document preference re-ranking,
 * optional documents-first ordering, hit selection, neighbour expansion and context assembly.
 * Every path ends in a DetailedSearchOutcome that pairs a Results or NoResults outcome with counts
 * and timings. Exceptions other than cancellation are logged with only the brain id and error
 * code, then rethrown as SearchException. The public search call always uses HYBRID mode and drops
 * the diagnostics.
 */
package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.data.document.SearchChunk
import com.dordatro.desktop.core.data.document.SearchReadRepository
import com.dordatro.desktop.core.data.document.SqlDelightSearchReadRepository
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.embedding.EmbeddingModel
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.search.assemble.ContextAssembler
import com.dordatro.desktop.core.search.assemble.DocumentsFirst
import com.dordatro.desktop.core.search.assemble.HitSelector
import com.dordatro.desktop.core.search.assemble.NeighborExpander
import com.dordatro.desktop.core.search.assemble.PrimaryHit
import com.dordatro.desktop.core.search.assemble.SnippetBuilder
import com.dordatro.desktop.core.search.assemble.SourceRangeResolver
import com.dordatro.desktop.core.search.retrieve.DefaultSemanticRetriever
import com.dordatro.desktop.core.search.retrieve.SemanticIndexRegistry
import com.dordatro.desktop.core.search.retrieve.SqlDelightLexicalRetriever
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher

internal fun createSearchService(
    database: WorkspaceDatabase,
    ioDispatcher: CoroutineDispatcher,
    embeddingModel: EmbeddingModel,
    logger: Logger,
): SearchService {
    // The lexical retriever, the index registry and the read repository all share the same
    // database and IO dispatcher.
    val lexicalRetriever = SqlDelightLexicalRetriever(database, ioDispatcher)
    // The semantic index registry receives the embedding model's descriptor id and dimensions
    // along with the database.
    val indexRegistry = SemanticIndexRegistry(database, ioDispatcher, embeddingModel.descriptor.id, embeddingModel.descriptor.dimensions)
    val semanticRetriever = DefaultSemanticRetriever(indexRegistry, embeddingModel)
    return DefaultSearchService(
        retriever = HybridRetriever(lexicalRetriever, semanticRetriever, logger),
        readRepository = SqlDelightSearchReadRepository(database, ioDispatcher),
        logger = logger,
    )
}

/**
 * The default [SearchService]: BM25 + semantic retrieval by [RetrievalMode], date
 * preference, document-first ordering, hit selection, neighbouring ranges and an
 * assembled evidence block.
 *
 * Every retrieval path returns the same shape, [SearchOutcome] over [SearchHit],
 * whatever the retrieval mode.
 */
class DefaultSearchService(
    private val retriever: HybridRetriever,
    private val readRepository: SearchReadRepository,
    private val logger: Logger,
) : SearchService {
    private val normalizer = QueryNormalizer()
    private val selector = HitSelector()
    /**
     * The expander reads neighbouring chunks through the same repository that hydrates candidates.
     */
    private val expander = NeighborExpander(readRepository)
    private val snippets = SnippetBuilder()
    private val assembler = ContextAssembler()

    override suspend fun search(request: SearchRequest): SearchOutcome =
        searchDetailed(request, RetrievalMode.HYBRID).outcome

    internal suspend fun searchDetailed(
        request: SearchRequest,
        mode: RetrievalMode,
    ): DetailedSearchOutcome {
        // This single mark feeds totalMillis in every outcome; it is read inside run, so logging
        // time is not counted.
        val start = TimeSource.Monotonic.markNow()

        // CancellationException is caught first because it is itself an Exception and would
        // otherwise be wrapped and logged as a search failure.
        val detailed = try {
            run(request, mode, start)
        } catch (e: CancellationException) {
            // Cancellation is passed on untouched.
            throw e
        } catch (e: Exception) {
            // An existing SearchException is rethrown as it is; anything else is wrapped as
            // SearchMaterializationFailure.
            throw loggedFailure(request, e)
        }
        // Failures while logging the outcome are translated the same way.
        try {
            // A failure here turns a search that finished into a thrown SearchException.
            log(request, detailed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw loggedFailure(request, e)
        }

        return detailed
    }

    private suspend fun run(
        request: SearchRequest,
        mode: RetrievalMode,
        start: TimeSource.Monotonic.ValueTimeMark,
    ): DetailedSearchOutcome {
        // A blank query returns before normalisation or retrieval, so its diagnostics hold zeros
        // and only the total time.
        if (request.query.isBlank()) return noResults(request, NoResultsReason.EMPTY_QUERY, start)

        val config = request.config
        val normalized =
            normalizer.normalize(request.query, config.maxQueryTerms, config.dropCommonWords)

        // retrievalMs covers only the retriever call, not normalisation or hydration.
        val retrievalStart = TimeSource.Monotonic.markNow()
        // The raw query goes along with the FTS expression; prefixTerms chooses the prefix form of
        // the expression.
        val retrieval =
            retriever.retrieve(
                request.brainId.value,
                request.query,
                if (config.prefixTerms) normalized.prefixFtsExpression else normalized.ftsExpression,
                request.config,
                mode,
                request.documentIds,
            )
        val retrievalMs = retrievalStart.elapsedNow().inWholeMilliseconds

        return if (retrieval.candidates.isEmpty()) {
            // The counts and degraded mode from retrieval are kept even though nothing matched.
            noResults(request, NoResultsReason.NO_MATCHING_CHUNKS, start, retrieval, retrievalMs)
        } else {
            materialize(request, normalized, retrieval, start, retrievalMs)
        }
    }

    private suspend fun materialize(
        request: SearchRequest,
        normalized: NormalizedQuery,
        retrieval: RetrievalResult,
        start: TimeSource.Monotonic.ValueTimeMark,
        retrievalMs: Long,
    ): DetailedSearchOutcome {
        val config = request.config
        val materializationStart = TimeSource.Monotonic.markNow()

        // One batch read hydrates every candidate; a candidate whose chunk is not returned has no
        // entry, so the document lookups below yield null for it.
        val byId =
            readRepository
                .getSearchChunks(retrieval.candidates.map(RetrievalCandidate::chunkId))
                .associateBy { it.chunk.id }

        // The preference is applied before documents-first ordering; with boost 1.0 and rrfK 60,
        // each chunk of a preferred document gains 1/61, about 0.0164, in fused score.
        val resolved =
            DocumentDatePreference.apply(
                retrieval.candidates,
                { byId[it]?.chunk?.documentId },
                request.preference,
                config.rrfK,
            )
        val ordered =
            if (config.documentsFirst) {
                // Ordering uses each hydrated chunk's document id; unhydrated candidates pass a
                // null document.
                DocumentsFirst.order(resolved) { byId[it]?.chunk?.documentId }
            } else {
                resolved
            }

        val primaries = selector.select(ordered, byId, config)
        if (primaries.isEmpty()) {
            // Selection can drop every candidate, and this case gets its own reason so it is not
            // mistaken for no match.
            return noResults(request, NoResultsReason.ALL_MATCHES_REMOVED_BY_SELECTION, start, retrieval, retrievalMs)
        }

        val neighbours = expander.expand(primaries, config)
        // Hits follow the order of primaries, while neighbours only feed the assembled context.
        val hits = primaries.map { hitFor(it, normalized, config) }
        val context = assembler.assemble(primaries, neighbours, config)

        // Positional order matters: degraded mode, bm25, semantic, fused (all candidates),
        // selected (primaries), context characters, then retrieval, materialisation and total
        // milliseconds.
        val diagnostics =
            SearchDiagnostics(
                retrieval.degraded,
                retrieval.bm25Count,
                retrieval.semanticCount,
                retrieval.candidates.size,
                primaries.size,
                context.characterCount,
                retrievalMs,
                materializationStart.elapsedNow().inWholeMilliseconds,
                start.elapsedNow().inWholeMilliseconds,
            )

        return DetailedSearchOutcome(
            outcome =
                SearchOutcome.Results(
                    request.query,
                    hits,
                    context,
                    agreedLead(retrieval.candidates, byId, primaries),
                ),
            diagnostics = diagnostics,
        )
    }

    private fun hitFor(
        primary: PrimaryHit,
        normalized: NormalizedQuery,
        config: SearchConfig,
    ): SearchHit {
        val chunk = primary.chunk.chunk
        // The hit's rank is the selection rank, while relevance carries the fused rank; the source
        // range is resolved from this single chunk.
        return SearchHit(
            chunk.id,
            chunk.documentId,
            chunk.documentVersionId,
            primary.chunk.documentDisplayName,
            chunk.chunkIndex,
            chunk.text,
            snippets.build(chunk.text, normalized.terms, config.maxSnippetCharacters),
            primary.selectionRank,
            SearchRelevance(primary.fusedRank),
            SourceRangeResolver.resolve(
                listOf(chunk),
                primary.chunk.documentMediaType,
            ),
        )
    }

    /**
     * Counts come from retrieval when one ran and are zero otherwise; selected, context and
     * materialisation figures are always zero here.
     */
    private fun noResults(
        request: SearchRequest,
        reason: NoResultsReason,
        start: TimeSource.Monotonic.ValueTimeMark,
        retrieval: RetrievalResult? = null,
        retrievalMs: Long = 0,
    ): DetailedSearchOutcome =
        DetailedSearchOutcome(
            outcome = SearchOutcome.NoResults(request.query, reason),
            diagnostics =
                SearchDiagnostics(
                    retrieval?.degraded ?: DegradedMode.NONE,
                    retrieval?.bm25Count ?: 0,
                    retrieval?.semanticCount ?: 0,
                    retrieval?.candidates?.size ?: 0,
                    0,
                    0,
                    retrievalMs,
                    0L,
                    start.elapsedNow().inWholeMilliseconds,
                ),
        )

    // The lead hit's version counts as agreed only when the top keyword and the top
    // semantic candidate both come from that same version.
    private fun agreedLead(
        candidates: List<RetrievalCandidate>,
        hydrated: Map<DocumentChunkId, SearchChunk>,
        primaries: List<PrimaryHit>,
    ): DocumentVersionId? {
        // Example: if the lead is in version V and the rank-1 keyword and rank-1 semantic
        // candidates are also in V, V is returned; if either path has no rank-1 candidate, the
        // result is null.
        val lead = primaries.firstOrNull()?.chunk?.chunk?.documentVersionId ?: return null
        val keyword = versionAt(candidates, hydrated) { it.bm25Rank } ?: return null
        val semantic = versionAt(candidates, hydrated) { it.semanticRank } ?: return null
        return lead.takeIf { keyword == lead && semantic == lead }
    }

    private fun versionAt(
        candidates: List<RetrievalCandidate>,
        hydrated: Map<DocumentChunkId, SearchChunk>,
        rankOf: (RetrievalCandidate) -> Int?,
    ): DocumentVersionId? {
        // The first candidate holding rank 1 on the given path is used; a chunk missing from the
        // hydrated map also gives null.
        val candidate = candidates.firstOrNull { rankOf(it) == 1 } ?: return null
        return hydrated[candidate.chunkId]?.chunk?.documentVersionId
    }

    // An error event never carries document text or the query.
    private fun loggedFailure(request: SearchRequest, cause: Exception): SearchException =
        ((cause as? SearchException) ?: SearchException(SearchError.SearchMaterializationFailure, cause))
            .also { error ->
                this.logger.error(
                    "search_failed",
                    null,
                    "brainId" to request.brainId,
                    "errorCode" to error.error.code,
                )
            }

    /**
     * durationMs is the total measured inside run; the NoResults event names its reason instead of
     * the counts.
     */
    private fun log(request: SearchRequest, detailed: DetailedSearchOutcome) {
        val outcome = detailed.outcome
        val diagnostics = detailed.diagnostics
        when (outcome) {
            is SearchOutcome.Results ->
                this.logger.info(
                    "search_completed",
                    "brainId" to request.brainId,
                    "bm25" to diagnostics.bm25Count,
                    "semantic" to diagnostics.semanticCount,
                    "fused" to diagnostics.fusedCount,
                    "selected" to diagnostics.selectedCount,
                    "contextChars" to diagnostics.contextCharacters,
                    "durationMs" to diagnostics.totalMillis,
                )

            is SearchOutcome.NoResults ->
                this.logger.info(
                    "search_no_results",
                    "brainId" to request.brainId,
                    "reason" to outcome.reason.name,
                    "durationMs" to diagnostics.totalMillis,
                )
        }
    }
}
