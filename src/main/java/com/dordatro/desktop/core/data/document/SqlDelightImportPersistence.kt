/*
 * Stores import results for documents in the SQLDelight workspace database and checks that they
 * are complete before a document is marked READY. In the local path, createImportingDocument
 * inserts an IMPORTING row, persistCanonicalContent writes the version, text, chunks and
 * structure, and markReadyVerified checks the indexes, retires the previous version's derived
 * rows, sets READY and records sync mutations. In the replicated path,
 * persistRemoteStagedInCurrentTransaction and markRemoteReadyInCurrentTransaction do the same work
 * inside a transaction the caller already holds. Suspend methods go through write, which takes the
 * write lock and the IO dispatcher, or through read, which uses the dispatcher only and wraps
 * unexpected exceptions. Every method shares the one database and the structure and revision
 * writers built on it.
 */
package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.data.knowledge.SourceRevisionWriter
import com.dordatro.desktop.core.data.knowledge.StructureRowWriter
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.database.mapping.AnchorSerialization
import com.dordatro.desktop.core.database.mapping.HeadingPathSerialization
import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.ChunkUnitLink
import com.dordatro.desktop.core.domain.knowledge.VersionStructure
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.CanonicalSyncFormatV2
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.workspace.AddressableUnitFtsQueries
import com.dordatro.desktop.database.workspace.AddressableUnitQueries
import com.dordatro.desktop.database.workspace.DocumentChunkFtsQueries
import com.dordatro.desktop.database.workspace.DocumentChunkQueries
import com.dordatro.desktop.database.workspace.DocumentQueries
import com.dordatro.desktop.database.workspace.Document_version
import com.dordatro.desktop.database.workspace.EmbeddingQueries
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Adapter for ImportPersistencePort. The clock supplies every updated_at value, writeLock
 * serializes every suspend write, and syncRecorder receives the mutations recorded when a version
 * is published.
 */
class SqlDelightImportPersistence(
    private val database: WorkspaceDatabase,
    private val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
    private val syncRecorder: SyncMutationRecorder,
) : ImportPersistencePort {

    /**
     * These custom getters fetch the query object from database on each access, so no query object
     * is cached in this class.
     */
    private val documents: DocumentQueries get() = database.documentQueries
    private val chunkQueries: DocumentChunkQueries get() = database.documentChunkQueries
    private val fts: DocumentChunkFtsQueries get() = database.documentChunkFtsQueries
    private val embeddings: EmbeddingQueries get() = database.embeddingQueries
    private val units: AddressableUnitQueries get() = database.addressableUnitQueries
    private val unitFts: AddressableUnitFtsQueries get() = database.addressableUnitFtsQueries
    /**
     * The two writers are built once and shared by every method. Their InCurrentTransaction calls
     * rely on a transaction that is opened here or by the caller.
     */
    private val structureWriter = StructureRowWriter(database)
    private val revisions = SourceRevisionWriter(database)

    /**
     * Stages a replicated snapshot inside the caller's transaction. Returns false when the same
     * version is already stored and READY; throws when a stored row disagrees with the snapshot.
     */
    override fun persistRemoteStagedInCurrentTransaction(
        document: Document,
        version: DocumentVersion,
        canonicalText: String,
        canonical: CanonicalDocument,
        chunks: List<DocumentChunk>,
        structure: VersionStructure,
        chunkLinks: List<ChunkUnitLink>,
        sourceBlobId: BlobId,
        canonicalTextBlobId: BlobId,
    ): Boolean {
        // A stored document must match the snapshot in brain, display name, media type and
        // original extension. Status, latest version and timestamps are not compared.
        val existingDocument = documents.selectDocumentById(document.id.value).executeAsOneOrNull()
        if (existingDocument != null && (
                existingDocument.brain_id != document.brainId.value ||
                    existingDocument.display_name != document.displayName ||
                    existingDocument.media_type != document.mediaType ||
                    existingDocument.original_extension != document.originalExtension
                )
        ) {
            throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "snapshot document identity changed")
        }
        // A stored version must match the snapshot in every identity column, and in both blob ids
        // as well.
        val existing = documents.selectVersionById(version.id.value).executeAsOneOrNull()
        if (existing != null) {
            if (existing.document_id != version.documentId.value ||
                existing.content_sha256 != version.contentSha256 ||
                existing.file_size_bytes != version.fileSizeBytes ||
                existing.imported_relative_path != version.importedRelativePath ||
                existing.extractor_id != version.extractorId ||
                existing.extractor_version != version.extractorVersion.toLong() ||
                existing.source_blob_id != sourceBlobId.value ||
                existing.canonical_text_blob_id != canonicalTextBlobId.value
            ) {
                throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "snapshot document version identity changed")
            }
            // An identical version that is already READY and latest is a replay. The method
            // returns false and writes nothing.
            if (existingDocument?.status == "READY" && existingDocument.latest_version_id == version.id.value) {
                return false
            }
            // The version row exists but the document is not READY on it. The method throws
            // instead of re-staging, because insertVersionRow would insert the same id a second
            // time.
            throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "snapshot document version is incomplete")
        }
        // The document row is inserted only when it is absent, with a null latest version and
        // IMPORTING status. An existing row is reused and its status is left unchanged.
        if (existingDocument == null) {
            documents.insertDocument(
                id = document.id.value,
                brain_id = document.brainId.value,
                display_name = document.displayName,
                media_type = document.mediaType,
                original_extension = document.originalExtension,
                latest_version_id = null,
                status = "IMPORTING",
                failure_code = null,
                created_at = document.createdAt,
                updated_at = document.updatedAt,
            )
        }
        // The version row goes in before the text, chunk and structure rows, all of which are
        // keyed by the version id.
        insertVersionRow(version)
        // The blocks are encoded to bytes and decoded as UTF-8 so they can be stored as text.
        // getCanonicalDocument reverses this step.
        val canonicalBlocks = CanonicalSyncFormatV2.fromCanonicalDocument(canonical).encode().decodeToString()
        // Character count is String.length, which counts UTF-16 units, so a single emoji counts as
        // 2.
        documents.insertDocumentText(version.id.value, canonicalText, canonicalBlocks, canonicalText.length.toLong())
        chunks.forEach { insertChunkRow(it) }
        structureWriter.insertInCurrentTransaction(structure, chunkLinks)
        // The revision is stamped after the structure rows exist, because it is written for
        // structure.units.
        stampRevision(version.id, canonicalText, structure, version.extractorVersion)
        // Blob ids come from the snapshot. The local publish path, by contrast, generates random
        // ones.
        documents.setVersionBlobIds(sourceBlobId.value, canonicalTextBlobId.value, version.id.value)
        return true
    }

    /**
     * This is the replicated counterpart of markReady. It runs in the caller's transaction and
     * records no sync mutation. For example, with 10 chunks, 10 FTS rows and 9 embeddings, it
     * throws SemanticIndexingFailed.
     */
    override fun markRemoteReadyInCurrentTransaction(
        id: DocumentId,
        versionId: DocumentVersionId,
        embeddingModelId: String,
    ) {
        val chunkCount = chunkQueries.countChunksForVersion(versionId.value).executeAsOne()
        val ftsCount = fts.countFtsForVersion(versionId.value).executeAsOne()
        val embeddingCount = embeddings.countEmbeddingsForVersion(versionId.value, embeddingModelId).executeAsOne()
        // A version with zero chunks fails the lexical check even though all three counts are
        // equal.
        if (chunkCount == 0L || ftsCount != chunkCount) {
            throw DocumentException(DocumentError.LexicalIndexingFailed)
        }
        if (embeddingCount != chunkCount) {
            throw DocumentException(DocumentError.SemanticIndexingFailed)
        }
        verifyUnitIndex(versionId)
        // supersedePreviousVersion must run before updateDocumentReady. It reads
        // latest_version_id, and after the update it would see the new id and return without
        // deleting anything.
        supersedePreviousVersion(id, versionId)
        documents.updateDocumentReady(versionId.value, clock.instant(), id.value)
    }

    /**
     * The require fails with IllegalArgumentException before any lock is taken or any row is
     * written.
     */
    override suspend fun createImportingDocument(document: Document) {
        require(document.status == DocumentStatus.Importing) {
            "new documents must start IMPORTING"
        }
        // Unlike the remote path, this insert stores the document's latestVersionId, which may be
        // non-null.
        write {
            documents.insertDocument(
                id = document.id.value,
                brain_id = document.brainId.value,
                display_name = document.displayName,
                media_type = document.mediaType,
                original_extension = document.originalExtension,
                latest_version_id = document.latestVersionId?.value,
                status = "IMPORTING",
                failure_code = null,
                created_at = document.createdAt,
                updated_at = document.updatedAt,
            )
        }
        // The log line is reached only when the insert did not throw.
        logger.info("document_import_started", "documentId" to document.id.value)
    }

    /**
     * Marks an existing document as IMPORTING again with the current clock time, before a new
     * attempt is made.
     */
    override suspend fun markImporting(id: DocumentId) {
        write { documents.updateDocumentImporting(clock.instant(), id.value) }
        logger.info("document_import_retried", "documentId" to id.value)
    }

    /**
     * Writes all content for a new version in one transaction, so a failure rolls back every row.
     * The document stays IMPORTING until markReady runs.
     */
    override suspend fun persistCanonicalContent(
        version: DocumentVersion,
        canonicalText: String,
        canonical: CanonicalDocument,
        chunks: List<DocumentChunk>,
        structure: VersionStructure,
        chunkLinks: List<ChunkUnitLink>,
    ) {
        // Every unit must carry this version's id. The check runs before the lock is taken.
        require(structure.units.all { it.documentVersionId == version.id }) { "structure must belong to the version" }
        // Encoding happens before write, outside both the lock and the transaction, so an encoding
        // failure leaves the database untouched.
        val canonicalBlocks = CanonicalSyncFormatV2.fromCanonicalDocument(canonical).encode().decodeToString()
        write {
            database.transaction {
                insertVersionRow(version)
                documents.insertDocumentText(
                    version.id.value,
                    canonicalText,
                    canonicalBlocks,
                    canonicalText.length.toLong(),
                )
                chunks.forEach { insertChunkRow(it) }
                structureWriter.insertInCurrentTransaction(structure, chunkLinks)
                stampRevision(version.id, canonicalText, structure, version.extractorVersion)
            }
        }
        logger.info(
            "document_content_persisted",
            "documentId" to version.documentId.value,
            "chunkCount" to chunks.size,
            "unitCount" to structure.units.size,
            "characterCount" to canonicalText.length,
        )
    }

    /**
     * Rebuilds only the units for a version that lacks the current structure. It returns false
     * without changes when the structure is already current, and true after rewriting it.
     */
    override suspend fun persistStructureForExistingVersion(
        versionId: DocumentVersionId,
        structure: VersionStructure,
        chunkLinks: List<ChunkUnitLink>,
    ): Boolean {
        require(structure.units.all { it.documentVersionId == versionId }) { "structure must belong to the version" }
        val written = write {
            database.transactionWithResult {
                // This check is made inside the transaction under the write lock, so two
                // concurrent upgrades of the same version cannot both write.
                if (structureWriter.hasCurrentStructure(versionId)) {
                    return@transactionWithResult false
                }
                // Unit FTS rows are deleted before the units they index.
                unitFts.deleteUnitFtsForVersion(versionId.value)
                units.deleteUnitsForVersion(versionId.value)
                // Chunk rows and embeddings stay untouched.
                structureWriter.insertInCurrentTransaction(structure, chunkLinks)
                // The revision uses the text already stored, and executeAsOne throws if the
                // version has no text row.
                val canonicalText = documents.selectTextForVersion(versionId.value)
                    .executeAsOne()
                    .canonical_text
                // The extractor version is read from the stored version row, because this method
                // receives no DocumentVersion.
                stampRevision(versionId, canonicalText, structure, storedExtractorVersion(versionId))
                true
            }
        }
        // A skipped upgrade produces no log line.
        if (written) {
            logger.info(
                "document_structure_upgraded",
                "versionId" to versionId.value,
                "unitCount" to structure.units.size,
            )
        }
        return written
    }

    /**
     * This local path also publishes the document and version to the sync stream.
     */
    override suspend fun markReadyVerified(id: DocumentId, versionId: DocumentVersionId, embeddingModelId: String) =
        markReady(id, versionId, embeddingModelId, publish = true)

    /**
     * This path has the same checks and READY update as markReadyVerified, but records no sync
     * mutation.
     */
    override suspend fun markReadyRemote(id: DocumentId, versionId: DocumentVersionId, embeddingModelId: String) =
        markReady(id, versionId, embeddingModelId, publish = false)

    /**
     * Verification, superseding, the READY update and publication share one transaction. Any
     * verification exception rolls everything back, so the document keeps its previous status and
     * latest version.
     */
    private suspend fun markReady(
        id: DocumentId,
        versionId: DocumentVersionId,
        embeddingModelId: String,
        publish: Boolean,
    ) {
        write {
            database.transaction {
                verifyChunkIndexes(versionId, embeddingModelId)
                verifyUnitIndex(versionId)
                // This step is ordered before updateDocumentReady for the same reason as in
                // markRemoteReadyInCurrentTransaction: it needs the old latest_version_id.
                supersedePreviousVersion(id, versionId)
                documents.updateDocumentReady(versionId.value, clock.instant(), id.value)
                if (publish) {
                    recordReadyPublication(id, versionId)
                }
            }
        }
        logger.info("document_ready", "documentId" to id.value)
    }

    /**
     * Every chunk of the version must be in the FTS index and embedded with the given model.
     */
    private fun verifyChunkIndexes(versionId: DocumentVersionId, embeddingModelId: String) {
        // The lexical check runs first, so a version missing both FTS rows and embeddings reports
        // LexicalIndexingFailed. Zero chunks is also a lexical failure.
        val chunks = chunkQueries.countChunksForVersion(versionId.value).executeAsOne()
        val indexed = fts.countFtsForVersion(versionId.value).executeAsOne()
        val embedded = embeddings.countEmbeddingsForVersion(versionId.value, embeddingModelId).executeAsOne()
        if (chunks == 0L || indexed != chunks) {
            throw DocumentException(DocumentError.LexicalIndexingFailed)
        }
        if (embedded != chunks) {
            throw DocumentException(DocumentError.SemanticIndexingFailed)
        }
    }

    /**
     * Rewrites the derived content of an existing version in place. The version row and its id
     * stay, while text, chunks, units, summaries and the PII state are reset.
     */
    override suspend fun replaceCanonicalContent(
        versionId: DocumentVersionId,
        canonicalText: String,
        canonical: CanonicalDocument,
        chunks: List<DocumentChunk>,
        structure: VersionStructure,
        chunkLinks: List<ChunkUnitLink>,
    ) {
        // Structure ownership is checked before encoding and before taking the lock, as in
        // persistCanonicalContent.
        require(structure.units.all { it.documentVersionId == versionId }) {
            "structure must belong to the version"
        }
        val canonicalBlocks = CanonicalSyncFormatV2.fromCanonicalDocument(canonical).encode().decodeToString()
        write {
            database.transaction {
                // A missing version aborts the transaction with DatabaseFailure before anything is
                // deleted.
                if (documents.selectVersionById(versionId.value).executeAsOneOrNull() == null) {
                    throw DocumentException(DocumentError.DatabaseFailure)
                }
                // Chunk FTS rows are deleted before the chunks, and unit FTS rows before the
                // units. Summaries for the version are removed as well.
                fts.deleteFtsForVersion(versionId.value)
                chunkQueries.deleteChunksForVersion(versionId.value)
                unitFts.deleteUnitFtsForVersion(versionId.value)
                units.deleteUnitsForVersion(versionId.value)
                database.summaryQueries.deleteSummariesForVersion(versionId.value)
                documents.updateDocumentText(
                    canonical_text = canonicalText,
                    canonical_blocks = canonicalBlocks,
                    character_count = canonicalText.length.toLong(),
                    document_version_id = versionId.value,
                )
                chunks.forEach { insertChunkRow(it) }
                structureWriter.insertInCurrentTransaction(structure, chunkLinks)
                // The extractor version is read back from the stored row, because only text and
                // structure are replaced.
                stampRevision(versionId, canonicalText, structure, storedExtractorVersion(versionId))
                // The new text resets the version's PII state.
                documents.updateVersionPiiState(PII_STATE_PENDING, null, versionId.value)
            }
        }
        logger.info(
            "document_content_replaced",
            "versionId" to versionId.value,
            "chunkCount" to chunks.size,
            "unitCount" to structure.units.size,
            "characterCount" to canonicalText.length,
        )
    }

    /**
     * Re-records the version resource with a fresh canonical text blob, keeping an existing
     * source blob.
     */
    override suspend fun republishCanonicalText(id: DocumentId, versionId: DocumentVersionId, embeddingModelId: String) {
        // The indexes are checked before new blob ids are assigned, so a version with incomplete
        // indexes is not republished.
        write {
            database.transaction {
                verifyChunkIndexes(versionId, embeddingModelId)
                verifyUnitIndex(versionId)
                // executeAsOne throws if either row is missing, which rolls back the transaction.
                val version = documents.selectVersionById(versionId.value).executeAsOne()
                val document = documents.selectDocumentById(id.value).executeAsOne()
                // A stored source blob id is kept, and only a missing one is generated. The
                // canonical text blob id is always new.
                val sourceBlobId = version.source_blob_id?.let(::BlobId) ?: BlobId.random()
                val canonicalTextBlobId = BlobId.random()
                documents.setVersionBlobIds(sourceBlobId.value, canonicalTextBlobId.value, versionId.value)
                // Only a DOCUMENT_VERSION mutation is recorded here. The document resource is not
                // re-sent.
                syncRecorder.recordInCurrentTransaction(
                    LocalSyncMutation(
                        entityType = SyncEntityType.DOCUMENT_VERSION,
                        entityId = versionId.value,
                        operation = SyncOperation.UPSERT,
                        stream = SyncStream.Brain(BrainId(document.brain_id)),
                        resourceVersion = 1,
                        payload = versionResource(id, version, sourceBlobId, canonicalTextBlobId).encode(),
                        dependsOnBlobIds = buildList {
                            // The mutation depends on the source blob only when its id was just
                            // generated. For example, with a stored source id the list holds only
                            // the new canonical text blob.
                            if (version.source_blob_id == null) add(sourceBlobId)
                            add(canonicalTextBlobId)
                        },
                    ),
                )
            }
        }
        logger.info("document_canonical_republished", "documentId" to id.value)
    }

    /**
     * This is a single update under the write lock, with no explicit transaction.
     */
    override suspend fun recordOriginalModifiedAt(versionId: DocumentVersionId, modifiedAt: Instant) {
        write {
            documents.updateVersionOriginalModifiedAt(modifiedAt, versionId.value)
        }
    }

    /**
     * Deletes a version that is not current. An unknown version id returns from the transaction
     * without changes.
     */
    override suspend fun discardVersion(versionId: DocumentVersionId) {
        write {
            database.transaction {
                val version = documents.selectVersionById(versionId.value).executeAsOneOrNull() ?: return@transaction
                val current = documents.selectDocumentById(version.document_id).executeAsOneOrNull()
                // The current version is refused. If the document row itself is missing, current
                // is null and deletion proceeds.
                if (current?.latest_version_id == versionId.value) {
                    throw IllegalStateException("the current version cannot be discarded")
                }
                // FTS rows for chunks and units are deleted explicitly before the version row.
                fts.deleteFtsForVersion(versionId.value)
                unitFts.deleteUnitFtsForVersion(versionId.value)
                documents.deleteDocumentVersion(versionId.value)
            }
        }
        logger.info("document_version_discarded", "versionId" to versionId.value)
    }

    /**
     * Stores the failure code with the current clock time. Like the other single-statement writes,
     * it opens no explicit transaction.
     */
    override suspend fun markFailed(id: DocumentId, failureCode: String) {
        write { documents.updateDocumentFailed(failureCode, clock.instant(), id.value) }
        logger.info("document_import_failed", "documentId" to id.value, "code" to failureCode)
    }

    /**
     * Calls updateDocumentReadyFromMissing with the current time under the write lock.
     */
    override suspend fun reviveMissing(id: DocumentId) {
        write { documents.updateDocumentReadyFromMissing(clock.instant(), id.value) }
        logger.info("auto_sync_document_revived", "documentId" to id.value)
    }

    /**
     * Reads go through translating and take no write lock, so a SQL error surfaces as
     * DatabaseFailure.
     */
    override suspend fun listVersions(id: DocumentId): List<DocumentVersion> = read {
        documents.selectVersionsForDocument(id.value).executeAsList().map { it.toDomain() }
    }

    /**
     * Long columns are narrowed with toInt, and pii_state is mapped with piiStateFrom.
     */
    override suspend fun getVersion(versionId: DocumentVersionId): DocumentVersion? = read {
        documents.selectVersionById(versionId.value).executeAsOneOrNull()?.let { row ->
            DocumentVersion(
                id = DocumentVersionId(row.id),
                documentId = DocumentId(row.document_id),
                contentSha256 = row.content_sha256,
                fileSizeBytes = row.file_size_bytes,
                importedRelativePath = row.imported_relative_path,
                extractorId = row.extractor_id,
                extractorVersion = row.extractor_version.toInt(),
                createdAt = row.created_at,
                structureVersion = row.structure_version.toInt(),
                language = row.language,
                piiState = piiStateFrom(row.pii_state),
                piiDetectorVersion = row.pii_detector_version,
                sourceRevisionId = row.source_revision_id,
            )
        }
    }

    /**
     * Returns null when the version has no text row or its canonical_blocks is null. Otherwise it
     * reverses the encoding done at write time.
     */
    override suspend fun getCanonicalDocument(versionId: DocumentVersionId): CanonicalDocument? = read {
        val blocks = documents.selectTextForVersion(versionId.value).executeAsOneOrNull()?.canonical_blocks
            ?: return@read null
        CanonicalSyncFormatV2.decode(blocks.encodeToByteArray()).toCanonicalDocument()
    }

    /**
     * Threshold 2 matches the structureVersion 2 that stampRevision writes, so versions stamped by
     * this class are not listed.
     */
    override suspend fun listVersionsNeedingStructureUpgrade(): List<DocumentVersionId> = read {
        documents
            .selectReadyVersionsBelowStructureVersion(2L)
            .executeAsList()
            .map { DocumentVersionId(it.id) }
    }

    override suspend fun getChunks(versionId: DocumentVersionId): List<DocumentChunk> = read {
        chunkQueries.selectChunksForVersion(versionId.value).executeAsList().map { it.toDomain() }
    }

    override suspend fun getCanonicalText(versionId: DocumentVersionId): String? = read {
        documents.selectTextForVersion(versionId.value).executeAsOneOrNull()?.canonical_text
    }

    /**
     * Every document still IMPORTING is set to ImportInterrupted, all with the same timestamp. For
     * example, three stale rows give three updates, a warning with count 3, and a return of 3,
     * while zero gives no log.
     */
    override suspend fun markInterruptedImportsFailed(): Int {
        val flipped = write {
            database.transactionWithResult {
                val stale = documents.selectDocumentsWithStatus("IMPORTING").executeAsList()
                val now = clock.instant()
                stale.forEach { documents.updateDocumentFailed(DocumentError.ImportInterrupted.code, now, it.id) }
                stale.size
            }
        }
        if (flipped > 0) {
            logger.warn("documents_import_interrupted", "count" to flipped)
        }
        return flipped
    }

    /**
     * Records the document and its version for the brain's sync stream, giving the version
     * fresh blob ids.
     */
    private fun recordReadyPublication(id: DocumentId, versionId: DocumentVersionId) {
        // Runs inside markReady's transaction. Both rows are read before setVersionBlobIds, and
        // the new blob ids are passed to versionResource explicitly.
        val document = documents.selectDocumentById(id.value).executeAsOne()
        val version = documents.selectVersionById(versionId.value).executeAsOne()
        val stream = SyncStream.Brain(BrainId(document.brain_id))
        // The DOCUMENT mutation is recorded before the version mutation, and its latestVersionId
        // is the version being published.
        syncRecorder.recordInCurrentTransaction(
            LocalSyncMutation(
                entityType = SyncEntityType.DOCUMENT,
                entityId = id.value,
                operation = SyncOperation.UPSERT,
                stream = stream,
                resourceVersion = 1,
                payload = DocumentResourceV1(
                    documentId = id.value,
                    brainId = document.brain_id,
                    displayName = document.display_name,
                    mediaType = document.media_type,
                    originalExtension = document.original_extension,
                    latestVersionId = versionId.value,
                    createdAtEpochMillis = document.created_at.toEpochMilli(),
                ).encode(),
            ),
        )
        // Each publication generates fresh blob ids and overwrites any that are stored, unlike
        // republishCanonicalText, which keeps an existing source id.
        val sourceBlobId = BlobId.random()
        val canonicalTextBlobId = BlobId.random()
        documents.setVersionBlobIds(sourceBlobId.value, canonicalTextBlobId.value, versionId.value)
        syncRecorder.recordInCurrentTransaction(
            LocalSyncMutation(
                entityType = SyncEntityType.DOCUMENT_VERSION,
                entityId = versionId.value,
                operation = SyncOperation.UPSERT,
                stream = stream,
                resourceVersion = 1,
                payload = versionResource(id, version, sourceBlobId, canonicalTextBlobId).encode(),
                dependsOnBlobIds = listOf(sourceBlobId, canonicalTextBlobId),
            ),
        )
    }

    /**
     * Builds the version payload from the stored row. The blob ids come from the caller rather
     * than the row, and imported_relative_path is not included.
     */
    private fun versionResource(
        documentId: DocumentId,
        version: Document_version,
        sourceBlobId: BlobId,
        canonicalTextBlobId: BlobId,
    ) = DocumentVersionResourceV1(
        versionId = version.id,
        documentId = documentId.value,
        contentSha256 = version.content_sha256,
        fileSizeBytes = version.file_size_bytes,
        extractorId = version.extractor_id,
        extractorVersion = version.extractor_version.toInt(),
        createdAtEpochMillis = version.created_at.toEpochMilli(),
        sourceBlobId = sourceBlobId.value,
        canonicalTextBlobId = canonicalTextBlobId.value,
        sourceRevisionId = version.source_revision_id,
    )

    /**
     * Writes the version's source revision for its units in the current transaction.
     */
    private fun stampRevision(
        versionId: DocumentVersionId,
        canonicalText: String,
        structure: VersionStructure,
        extractorVersion: Int,
    ) = revisions.writeInCurrentTransaction(
        versionId = versionId,
        canonicalText = canonicalText,
        units = structure.units,
        extractorVersion = extractorVersion,
        structureVersion = 2,
    )

    /**
     * The version's stored extractor_version.
     */
    private fun storedExtractorVersion(versionId: DocumentVersionId): Int =
        documents.selectVersionById(versionId.value).executeAsOneOrNull()
            ?.extractor_version?.toInt() ?: throw DocumentException(DocumentError.DatabaseFailure)

    /**
     * Removes the derived indexes and chunk rows of the document's previous latest version.
     */
    private fun supersedePreviousVersion(id: DocumentId, versionId: DocumentVersionId) {
        // Nothing is removed when the document is missing, has no latest version, or already
        // points at this version.
        val latest = documents.selectDocumentById(id.value).executeAsOneOrNull()?.latest_version_id ?: return
        if (latest == versionId.value) {
            return
        }
        // The old version keeps its version row and units. For example, if v1 is latest and v2
        // becomes READY, v1 loses its chunk FTS rows, unit FTS rows and chunk rows.
        fts.deleteFtsForVersion(latest)
        unitFts.deleteUnitFtsForVersion(latest)
        chunkQueries.deleteChunksForVersion(latest)
        logger.info("document_version_superseded", "documentId" to id.value)
    }

    /**
     * Throws LexicalIndexingFailed when a current-structure version has zero indexable units, or
     * fewer FTS rows than indexable units.
     */
    private fun verifyUnitIndex(versionId: DocumentVersionId) {
        // Only versions with the current structure have a unit index to verify.
        if (!structureWriter.hasCurrentStructure(versionId)) {
            return
        }
        val unitRows = units.countIndexableUnitsForVersion(versionId.value).executeAsOne()
        val indexedUnits = unitFts.countUnitFtsForVersion(versionId.value).executeAsOne()
        if (unitRows == 0L || indexedUnits != unitRows) {
            throw DocumentException(DocumentError.LexicalIndexingFailed)
        }
    }

    /**
     * Only the identity columns are written here. Blob ids and the source revision are set by
     * later calls in the same flows.
     */
    private fun insertVersionRow(version: DocumentVersion) {
        documents.insertDocumentVersion(
            id = version.id.value,
            document_id = version.documentId.value,
            content_sha256 = version.contentSha256,
            file_size_bytes = version.fileSizeBytes,
            imported_relative_path = version.importedRelativePath,
            extractor_id = version.extractorId,
            extractor_version = version.extractorVersion.toLong(),
            created_at = version.createdAt,
        )
    }

    /**
     * Each anchor is split into a type column and a data column, and the heading path is
     * serialized into a single column.
     */
    private fun insertChunkRow(chunk: DocumentChunk) {
        chunkQueries.insertChunk(
            id = chunk.id.value,
            brain_id = chunk.brainId.value,
            document_id = chunk.documentId.value,
            document_version_id = chunk.documentVersionId.value,
            chunk_index = chunk.chunkIndex.toLong(),
            chunk_text = chunk.text,
            heading_path = HeadingPathSerialization.encode(chunk.headingPath),
            start_anchor_type = AnchorSerialization.encodeType(chunk.startAnchor),
            start_anchor_data = AnchorSerialization.encodeData(chunk.startAnchor),
            end_anchor_type = AnchorSerialization.encodeType(chunk.endAnchor),
            end_anchor_data = AnchorSerialization.encodeData(chunk.endAnchor),
            character_count = chunk.characterCount.toLong(),
        )
    }

    private suspend fun <T> read(block: () -> T): T = withContext(ioDispatcher) { translating(block) }

    /**
     * The write lock is acquired before switching to the IO dispatcher. Exceptions from block
     * propagate as thrown, without translating.
     */
    private suspend fun <T> write(block: () -> T): T =
        writeLock.withWriteLock { withContext(ioDispatcher) { block() } }

    /**
     * DocumentException and cancellation are rethrown unchanged, so cancellation is never wrapped.
     * Any other Exception becomes DatabaseFailure with the cause attached, and Errors are not
     * caught.
     */
    private inline fun <T> translating(block: () -> T): T = try {
        block()
    } catch (error: DocumentException) {
        throw error
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        throw DocumentException(DocumentError.DatabaseFailure, error)
    }

    private companion object {
        /**
         * Written to pii_state when replaceCanonicalContent stores new text, with the detector
         * version cleared.
         */
        const val PII_STATE_PENDING = "PENDING"
    }
}
