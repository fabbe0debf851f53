package com.dordatro.desktop.core.search.retrieve

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.embedding.EmbeddingModel
import com.dordatro.desktop.core.search.SearchError
import com.dordatro.desktop.core.search.SearchException
import java.util.concurrent.CancellationException

/**
 * Production [SemanticRetriever]: embeds the whitespace-normalized query, then ranks the
 * brain's exact index.
 */
class DefaultSemanticRetriever(
    private val registry: SemanticIndexRegistry,
    private val embeddingModel: EmbeddingModel,
) : SemanticRetriever {

    override suspend fun search(
        brainId: String,
        query: String,
        limit: Int,
        documentIds: Collection<DocumentId>?,
    ): List<SemanticHit> {
        val embedded = try {
            // Collapses whitespace runs, so "a  b\n" and "a b" embed the same text.
            embeddingModel.embed(query.trim().replace(WHITESPACE_RUNS, " "))
        } catch (e: CancellationException) {
            // Rethrown before the general catch so cancellation is not reported as an unavailable
            // model.
            throw e
        } catch (e: Exception) {
            // Reported as an unavailable model rather than as an empty result.
            throw SearchException(SearchError.SemanticModelUnavailable, e)
        }
        // A zero vector has no direction to rank by.
        if (embedded.all { it == 0f }) return emptyList()
        val index = registry.indexFor(BrainId(brainId))
        // A null documentIds leaves the search unscoped; an empty collection becomes an empty set,
        // not null.
        val scope = documentIds?.map { it.value }?.toSet()
        return index.search(embedded, limit, scope)
    }

    private companion object {
        val WHITESPACE_RUNS = Regex("\\s+")
    }
}
