/*
 * Embeds document chunks with the installed model, stores the vectors in the workspace database,
 * and tracks semantic readiness per document version and per brain through generation bumps. There
 * are two paths. In the first, prepareChunks embeds outside any transaction and
 * persistPreparedInCurrentTransaction writes inside the caller's transaction. In the second,
 * indexDocumentVersion and rebuildBrain register the model and then drop old vectors and bump the
 * generation in one transaction. They then embed and upsert page by page, each page in its own
 * transaction, and mark the capability ready only at the end. Other exceptions are wrapped as
 * SemanticIndexingFailed.
 */
package com.dordatro.desktop.core.embedding

import app.cash.sqldelight.Query
import com.dordatro.desktop.core.data.knowledge.MaterializationGenerationWriter
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.database.mapping.HeadingPathSerialization
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.Document_chunk
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * [EmbeddingIndex] that embeds document chunks with the installed local model and stores the
 * vectors in the workspace database.
 */
public class SqlDelightEmbeddingIndex(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
    private val installedModel: InstalledEmbeddingModel,
    private val clock: Clock,
) : EmbeddingIndex {

    /**
     * Read through installedModel on every access rather than cached in a field.
     */
    private val embeddingModel: EmbeddingModel get() = installedModel.model

    internal val embeddings get() = database.embeddingQueries
    internal val chunks get() = database.documentChunkQueries
    /** Read-model generation readiness writer. */
    internal val generations = MaterializationGenerationWriter(database)
    /** Semantic capability for the installed model's id and revision. */
    internal val semanticCapability: MaterializationCapability
        get() = MaterializationCapability.semantic(
            embeddingModel.descriptor.id,
            embeddingModel.descriptor.revision,
        )

    /**
     * Embeds without the write lock or a transaction, so the returned vectors can be written later
     * with persistPreparedInCurrentTransaction.
     */
    override suspend fun prepareChunks(chunks: List<DocumentChunk>): List<PreparedChunkEmbedding> = translating {
        chunks.map { chunk ->
            val breadcrumb = chunk.headingPath.takeIf { it.isNotEmpty() }?.joinToString(HEADING_BREADCRUMB_SEPARATOR)
            // Builds the same input format as embeddingInput, e.g. "Guide > Setup\n\n<chunk
            // text>".
            val input = if (breadcrumb == null) chunk.text else "$breadcrumb\n\n${chunk.text}"
            PreparedChunkEmbedding(
                chunkId = chunk.id.value,
                vector = VectorCodec.encode(embeddingModel.embed(input)),
            )
        }
    }

    /**
     * Not suspending and takes no write lock, so it relies on the caller's open transaction. The
     * model row is upserted before any vector, even when prepared is empty.
     */
    override fun persistPreparedInCurrentTransaction(prepared: List<PreparedChunkEmbedding>) {
        val descriptor = embeddingModel.descriptor
        embeddings.upsertEmbeddingModel(
            id = descriptor.id,
            upstream_model_id = descriptor.upstreamModelId,
            model_revision = descriptor.revision,
            dimensions = descriptor.dimensions.toLong(),
            normalized = descriptor.normalized,
            vector_encoding = VECTOR_ENCODING_F32LE,
            asset_sha256 = installedModel.assetSha256,
            created_at = clock.instant(),
        )
        // Each row reads the clock separately, unlike embedAndWrite, which uses one instant per
        // page.
        prepared.forEach { item ->
            embeddings.upsertChunkEmbedding(item.chunkId, descriptor.id, item.vector, clock.instant())
        }
        // An empty list skips the version lookup, so no generation is bumped.
        if (prepared.isNotEmpty()) {
            // A new or changed vector clears the owning version's semantic readiness in the
            // same transaction.
            val versionIds = chunks.selectVersionIdsForChunks(prepared.map { it.chunkId }).executeAsList()
            // Bumps with markCurrentRowsReady = false, so each affected version stays not ready
            // for the semantic capability until something marks it ready again.
            versionIds.forEach { versionId ->
                generations.bump(DocumentVersionId(versionId), semanticCapability, markCurrentRowsReady = false)
            }
        }
    }

    override suspend fun indexDocumentVersion(versionId: DocumentVersionId) = translating {
        // Registers the model row before any vector that refers to its id is written.
        ensureEmbeddingModel()
        val modelId = embeddingModel.descriptor.id
        // Old vectors are dropped and the generation bumped in a transaction of their own. Each
        // page then commits separately, so a failure part way through leaves the version partly
        // embedded and not marked ready.
        write {
            // The model id is passed so the deletion is limited to the installed model's vectors
            // for this version.
            database.transaction(body = DeleteVersionEmbeddingsTransaction(this@SqlDelightEmbeddingIndex, modelId, versionId.value))
        }
        // Counts rows handed to embedAndWrite and is used only in the log line.
        var totalEmbedded = 0
        forEachChunkPage(
            pageQuery = { afterOrdinal ->
                chunks.selectChunkPageForVersion(versionId.value, afterOrdinal, BATCH_SIZE)
            },
            onPage = { page ->
                embedAndWrite(page)
                totalEmbedded += page.size
            },
        )
        // Reached only when every page succeeded. An exception in any page skips this and leaves
        // the version not ready.
        write { generations.markReady(versionId, semanticCapability) }
        logger.info("embedding_version_indexed", "versionId" to versionId.value, "vectors" to totalEmbedded)
    }

    override suspend fun removeDocument(documentId: DocumentId) = translating {
        // Takes no model id, unlike removeVersion, so the query decides which models' vectors go.
        // No generation is bumped here.
        write { embeddings.deleteEmbeddingsForDocument(documentId.value) }
        logger.info("embedding_document_removed", "documentId" to documentId.value)
    }

    override suspend fun removeVersion(versionId: DocumentVersionId) = translating {
        // Deletes only vectors of the currently installed model for this version.
        write { embeddings.deleteEmbeddingsForVersion(embeddingModel.descriptor.id, versionId.value) }
        logger.info("embedding_version_removed", "versionId" to versionId.value)
    }

    /**
     * Re-embeds every chunk of the brain page by page (see [forEachChunkPage]), then marks the
     * brain's semantic capability ready.
     */
    override suspend fun rebuildBrain(brainId: BrainId) = translating {
        // Same model registration as indexDocumentVersion, in its own write before the deletion
        // transaction.
        ensureEmbeddingModel()
        val modelId = embeddingModel.descriptor.id

        write {
            // The brain's generation is bumped, not ready, in the same transaction that drops its
            // vectors.
            database.transaction(body = DeleteBrainEmbeddingsTransaction(this@SqlDelightEmbeddingIndex, modelId, brainId.value))
        }
        var totalEmbedded = 0
        forEachChunkPage(
            pageQuery = { afterOrdinal ->
                database.documentChunkQueries.selectChunkPageForBrain(brainId.value, afterOrdinal, BATCH_SIZE)
            },
            onPage = { page ->
                embedAndWrite(page)
                totalEmbedded += page.size
            },
        )
        // Marks the whole brain ready only after the last page has been written. A failed page
        // leaves it bumped and not ready.
        write { generations.markBrainReady(brainId, semanticCapability) }
        logger.info("embedding_brain_rebuilt", "brainId" to brainId.value, "vectors" to totalEmbedded)
    }

    /**
     * Embeds one page of chunks, then upserts their vectors in a single write transaction.
     */
    private suspend fun embedAndWrite(page: List<Document_chunk>) {
        // Read once, so the whole page is stored under one model id.
        val modelId = embeddingModel.descriptor.id
        // Embedding runs before write is called, so the write lock is held only for the upserts,
        // not for model inference.
        val vectors = page.map { row ->
            row.id to VectorCodec.encode(embeddingModel.embed(embeddingInput(row)))
        }
        // One timestamp is shared by every vector in the page.
        val now = clock.instant()
        write {
            database.transaction {
                vectors.forEach { (chunkId, vector) ->
                    embeddings.upsertChunkEmbedding(chunkId, modelId, vector, now)
                }
            }
        }
    }

    private fun embeddingInput(chunk: Document_chunk): String {
        // The column holds the serialized heading path, which is decoded back to a list before the
        // breadcrumb is joined.
        val headingPath = HeadingPathSerialization.decode(chunk.heading_path)
        val breadcrumb = headingPath.takeIf { it.isNotEmpty() }?.joinToString(HEADING_BREADCRUMB_SEPARATOR)
        return if (breadcrumb != null) "$breadcrumb\n\n${chunk.text}" else chunk.text
    }

    private suspend fun ensureEmbeddingModel() {
        val descriptor = embeddingModel.descriptor
        write {
            // The same upsert as in persistPreparedInCurrentTransaction, but it runs under the
            // write lock on ioDispatcher.
            embeddings.upsertEmbeddingModel(
                id = descriptor.id,
                upstream_model_id = descriptor.upstreamModelId,
                model_revision = descriptor.revision,
                dimensions = descriptor.dimensions.toLong(),
                normalized = descriptor.normalized,
                vector_encoding = VECTOR_ENCODING_F32LE,
                asset_sha256 = installedModel.assetSha256,
                created_at = clock.instant(),
            )
        }
    }

    /** Loads pages from [pageQuery] on [ioDispatcher] and hands each to [onPage] until one comes back empty. */
    private suspend inline fun forEachChunkPage(
        crossinline pageQuery: (afterOrdinal: Long) -> Query<Document_chunk>,
        onPage: (List<Document_chunk>) -> Unit,
    ) {
        // Keyset paging: with BATCH_SIZE 32, 70 chunks are read as 32, 32 and 6 rows, and a
        // fourth, empty query ends the loop.
        var afterOrdinal = 0L
        while (true) {
            // Only the query runs on ioDispatcher. onPage runs in the caller's context and may
            // suspend because the function is inline.
            val page = withContext(ioDispatcher) { pageQuery(afterOrdinal).executeAsList() }
            if (page.isEmpty()) return
            onPage(page)
            // The next page starts after the last row's internal_id.
            afterOrdinal = page.last().internal_id
        }
    }

    /**
     * The lock is taken first and the block then switches to ioDispatcher, so writes are
     * serialized through writeLock.
     */
    private suspend fun <T> write(block: () -> T): T = writeLock.withWriteLock {
        withContext(ioDispatcher) { block() }
    }

    /**
     * DocumentException and CancellationException pass through unchanged so cancellation still
     * propagates. Any other Exception becomes DocumentException(SemanticIndexingFailed) with the
     * cause kept. Throwables that are not Exceptions are not caught.
     */
    private suspend inline fun <T> translating(block: suspend () -> T): T =
        try {
            block()
        } catch (exception: DocumentException) {
            throw exception
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            throw DocumentException(DocumentError.SemanticIndexingFailed, exception)
        }

    private companion object {
        /** Chunks loaded per page. */
        const val BATCH_SIZE: Long = 32L
        /**
         * Written as vector_encoding on every model row this class upserts.
         */
        const val VECTOR_ENCODING_F32LE = "f32le"
        /**
         * Joins heading levels into the breadcrumb placed before the chunk text.
         */
        const val HEADING_BREADCRUMB_SEPARATOR = " > "
    }
}
