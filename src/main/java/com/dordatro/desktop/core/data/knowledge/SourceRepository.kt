/*
 * Contract for adding, listing, finding and deleting document sources; the URI lookup is keyed by
 * brain id and returns a nullable Source.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.SourceId
import com.dordatro.desktop.core.domain.knowledge.Source

interface SourceRepository {
    suspend fun addSource(source: Source)
    suspend fun getSourcesForDocument(documentId: DocumentId): List<Source>
    suspend fun findByUri(brainId: BrainId, originalUri: String): Source?
    suspend fun deleteSource(id: SourceId)
}
