/*
 * Reads stored document chunks for search and turns each database row into a SearchChunk holding
 * the DocumentChunk plus its document's display name and media type. Both reads run their query on
 * the injected IO dispatcher inside translating. Any storage or decoding failure reaches callers
 * as a SearchException with SearchMaterializationFailure, while coroutine cancellation and
 * existing SearchExceptions pass through as thrown. The row-to-SearchChunk mapping is written out
 * twice, so a column change must be made in both places.
 */
package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.database.mapping.AnchorSerialization
import com.dordatro.desktop.core.database.mapping.HeadingPathSerialization
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.search.SearchError
import com.dordatro.desktop.core.search.SearchException
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class SqlDelightSearchReadRepository(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : SearchReadRepository {

    override suspend fun getSearchChunks(ids: Collection<DocumentChunkId>): List<SearchChunk> = translating {
        // An empty id collection returns an empty list at once, without switching dispatcher or
        // running a query.
        if (ids.isEmpty()) return@translating emptyList()
        withContext(ioDispatcher) {
            // Typed ids are unwrapped to their raw values for the query. Long columns such as
            // chunk_index and character_count are narrowed with toInt, and anchors and heading
            // paths are decoded from their stored form.
            database.documentChunkQueries.selectSearchChunksByIds(ids.map { it.value })
                .executeAsList().map { row ->
                    SearchChunk(
                        chunk = DocumentChunk(
                            id = DocumentChunkId(row.id),
                            documentId = DocumentId(row.document_id),
                            documentVersionId = DocumentVersionId(row.document_version_id),
                            brainId = BrainId(row.brain_id),
                            chunkIndex = row.chunk_index.toInt(),
                            text = row.text,
                            headingPath = HeadingPathSerialization.decode(row.heading_path),
                            startAnchor = AnchorSerialization.decode(row.start_anchor_type, row.start_anchor_data),
                            endAnchor = AnchorSerialization.decode(row.end_anchor_type, row.end_anchor_data),
                            characterCount = row.character_count.toInt(),
                        ),
                        documentDisplayName = row.display_name,
                        documentMediaType = row.media_type,
                    )
                }
        }
    }

    override suspend fun getNeighborChunks(
        versionId: DocumentVersionId,
        fromIndex: Int,
        toIndex: Int,
    ): List<SearchChunk> = translating {
        withContext(ioDispatcher) {
            // Both index bounds are widened to Long for the query. Whether the range includes its
            // ends is decided by selectNeighborChunks, not here.
            database.documentChunkQueries
                .selectNeighborChunks(versionId.value, fromIndex.toLong(), toIndex.toLong())
                .executeAsList().map { row ->
                    SearchChunk(
                        chunk = DocumentChunk(
                            id = DocumentChunkId(row.id),
                            documentId = DocumentId(row.document_id),
                            documentVersionId = DocumentVersionId(row.document_version_id),
                            brainId = BrainId(row.brain_id),
                            chunkIndex = row.chunk_index.toInt(),
                            text = row.text,
                            headingPath = HeadingPathSerialization.decode(row.heading_path),
                            startAnchor = AnchorSerialization.decode(row.start_anchor_type, row.start_anchor_data),
                            endAnchor = AnchorSerialization.decode(row.end_anchor_type, row.end_anchor_data),
                            characterCount = row.character_count.toInt(),
                        ),
                        documentDisplayName = row.display_name,
                        documentMediaType = row.media_type,
                    )
                }
        }
    }

    /** Wraps storage failures in [SearchException]; cancellation and search errors pass through unchanged. */
    private inline fun <T> translating(block: () -> T): T = try {
        // Because translating is inline, the block can call the suspending withContext and use
        // return@translating, just as if its code were written in place.
        block()
    } catch (cause: CancellationException) {
        // This catch must stay ahead of the Exception catch. Otherwise a cancelled coroutine would
        // be reported as a search failure instead of ending normally.
        throw cause
    } catch (cause: SearchException) {
        // Rethrowing here keeps a SearchException that is already typed from being wrapped a
        // second time.
        throw cause
    } catch (cause: Exception) {
        // Any other exception, such as a query or decoding error, is wrapped, with the original
        // kept as the cause.
        throw SearchException(SearchError.SearchMaterializationFailure, cause)
    }
}
