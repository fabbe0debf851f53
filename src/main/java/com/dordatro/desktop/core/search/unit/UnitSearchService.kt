package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

/** find units in a document that contain a phrase, ignoring spacing. */
interface UnitSearchService {
    /** an exact exhaustive scan, bypassing retrieval. */
    suspend fun exhaustive(
        brainIds: List<BrainId>,
        terms: List<String>,
        documentId: DocumentId?,
    ): ExhaustiveSearchResult

    /**
     * counts an entire scope exactly.
     * backends may leave this unsupported.
     */
    suspend fun exhaustiveCount(
        scope: ExhaustiveScope,
        terms: List<String>,
    ): ExactCount = error("exhaustive counting is unsupported")

    /** returns one page of an exhaustive scan, starting at [cursor]. */
    suspend fun exhaustivePage(
        scope: ExhaustiveScope,
        terms: List<String>,
        cursor: ExhaustiveCursor?,
        limit: Int,
    ): ExhaustivePage = error("exhaustive paging is unsupported")

    /**
     * exhaustive exact counting restricted to [within], the accessible
     * document set. A null [within] is the unrestricted scan above. By
     * default [within] is ignored and the unrestricted scan runs.
     */
    suspend fun exhaustive(
        brainIds: List<BrainId>,
        terms: List<String>,
        documentId: DocumentId?,
        within: Set<DocumentId>?,
    ): ExhaustiveSearchResult =
        exhaustive(brainIds, terms, documentId)

    /** all whitespace-insensitive exact phrase matches in one document. */
    suspend fun exact(documentId: DocumentId, phrase: String): List<AddressableUnit>
}
