package com.dordatro.desktop.core.search.assemble

import com.dordatro.desktop.core.data.document.SearchChunk
import com.dordatro.desktop.core.data.document.SearchReadRepository
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.search.SearchConfig

/**
 * For each primary, loads its nearby chunks (`chunkIndex - neighborDistance .. + neighborDistance`),
 * excluding selected primaries and deduplicating across primaries. Returns nothing when `neighborDistance`
 * is 0 or there are no primaries.
 */
internal class NeighborExpander(private val repository: SearchReadRepository) {

    suspend fun expand(primaries: List<PrimaryHit>, config: SearchConfig): List<SearchChunk> {
        // A distance of 0 would only return the primaries themselves, which are excluded anyway.
        if (config.neighborDistance == 0 || primaries.isEmpty()) return emptyList()
        val primaryIds = primaries.mapTo(HashSet()) { it.chunk.chunk.id }
        val seen = LinkedHashMap<DocumentChunkId, SearchChunk>()
        for (primary in primaries) {
            val chunk = primary.chunk.chunk
            val from = chunk.chunkIndex - config.neighborDistance
            val to = chunk.chunkIndex + config.neighborDistance
            for (neighbor in repository.getNeighborChunks(chunk.documentVersionId, from, to)) {
                // A primary is excluded even when it falls inside another primary's range.
                if (neighbor.chunk.id in primaryIds) continue
                // The first copy wins, so output follows primary order and then repository order.
                seen.putIfAbsent(neighbor.chunk.id, neighbor)
            }
        }
        return seen.values.toList()
    }
}
