package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Read-side queries for search.
 */
interface SearchReadRepository {

    /**
     * The chunks at [ids] with the owning document's display name
     * and media type joined in.
     */
    suspend fun getSearchChunks(ids: Collection<DocumentChunkId>): List<SearchChunk>

    /**
     * The chunks of one document version whose `chunk_index` lies
     * between [fromIndex] and [toIndex].
     */
    suspend fun getNeighborChunks(
        versionId: DocumentVersionId,
        fromIndex: Int,
        toIndex: Int,
    ): List<SearchChunk>
}
