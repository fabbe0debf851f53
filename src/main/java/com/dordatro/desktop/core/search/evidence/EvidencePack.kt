package com.dordatro.desktop.core.search.evidence

import com.dordatro.desktop.core.search.intent.QueryIntent
import com.dordatro.desktop.core.search.intent.ResolvedReference

/**
 * The result of search orchestration: source passages, extractive summaries,
 * extraction warnings and the retrieval summary.
 */
data class EvidencePack(
    val query: String,
    val intent: QueryIntent,
    val resolvedReferences: List<ResolvedReference>,
    val retrievalStatus: RetrievalStatus,
    /** Regular source passages. */
    val sourcePassages: List<EvidenceItem>,
    /** Extractive summaries; empty by default. */
    val extractiveSummaries: List<EvidenceItem> = emptyList(),
    /** Warnings raised while extracting evidence; empty by default. */
    val extractionWarnings: List<EvidenceWarning> = emptyList(),
    val summary: RetrievalSummary,
) {
    /** All evidence in order: source passages, then extractive summaries. */
    val items: List<EvidenceItem> get() = sourcePassages + extractiveSummaries

    /**
     * Counts both source passages and extractive summaries, rebuilding the combined list on every
     * read.
     */
    val characterCount: Int get() = items.sumOf { it.text.length }

    /**
     * True when retrieval did not end with [RetrievalStatus.OK] and the pack holds no evidence.
     */
    val isStructuralOutcome: Boolean
        get() = retrievalStatus != RetrievalStatus.OK && items.isEmpty()

    companion object {
        /**
         * Builds a minimal pack from [items], deriving the summary from the item count and
         * the number of distinct documents.
         */
        fun of(
            query: String,
            items: List<EvidenceItem>,
            intent: QueryIntent = QueryIntent.BRAIN_SEMANTIC_QUERY,
            status: RetrievalStatus = if (items.isEmpty()) RetrievalStatus.NO_INDEXED_MATCH else RetrievalStatus.OK,
        ): EvidencePack {
            // Items from the same document count once, so three items drawn from two documents
            // give an item count of 3 and a document count of 2.
            val distinctDocumentCount = items.map { it.source.documentId }.distinct().size
            // Every item becomes a source passage, leaving extractive summaries and warnings
            // empty. An empty list defaults to NO_INDEXED_MATCH, so that pack reports a structural
            // outcome.
            return EvidencePack(
                query = query,
                intent = intent,
                resolvedReferences = emptyList(),
                retrievalStatus = status,
                sourcePassages = items,
                summary = RetrievalSummary(
                    intent,
                    status,
                    items.size,
                    distinctDocumentCount,
                ),
            )
        }
    }
}
