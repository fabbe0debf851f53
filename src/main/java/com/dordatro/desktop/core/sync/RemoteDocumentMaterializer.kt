/*
 * Turns sync envelopes parked with reason BLOB_DEPENDENCY into local documents, and separately
 * stages, persists and promotes snapshot documents. materializeOnce decrypts the parked envelopes,
 * indexes document metadata by document id, then passes each version through materializeVersion,
 * which consumes tombstoned or stale ones and otherwise calls materializeDocument to download or
 * refresh blobs, index, mark ready and fire a follow-up callback. Snapshot documents are prepared
 * in full by stageSnapshotDocument before any database write, then written by
 * persistSnapshotStageInCurrentTransaction. A journal under tempDir records each promoted source
 * path, and recoverSnapshotPromotions deletes any journaled source whose document is not READY at
 * that version with a matching hash, so the journal has to exist before sources are copied for
 * recovery to cover them.
 */
package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.document.RemoteDocumentPhase
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.knowledge.ChunkUnitLink
import com.dordatro.desktop.core.domain.knowledge.VersionStructure
import com.dordatro.desktop.core.domain.sync.ClientEnvelopeV1
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.HybridLogicalClock
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.embedding.PreparedChunkEmbedding
import com.dordatro.desktop.core.ingestion.ChunkDraft
import com.dordatro.desktop.core.ingestion.DocumentChunker
import com.dordatro.desktop.core.ingestion.DocumentIndexers
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.ingestion.structure.StructureBuilder
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.EnvelopeWireDto
import com.dordatro.desktop.core.network.sync.toDomainEnvelope
import com.dordatro.desktop.core.sync.dto.CanonicalSyncFormatV2
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.Document_version
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Clock
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The activity tracker receives SYNCING and INDEXING phases per document. The two callbacks run
 * after a version is marked ready: onCanonicalRefreshed when an existing version got new canonical
 * text, onArrived otherwise; their failures are logged and do not fail the materialization.
 */
class RemoteDocumentMaterializer(
    internal val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val keyManager: KeyManager,
    private val downloader: BlobDownloader,
    internal val fileStore: ImportedFileStore,
    private val persistence: ImportPersistencePort,
    private val chunker: DocumentChunker,
    private val indexers: DocumentIndexers,
    private val tempDir: Path,
    private val clock: Clock,
    private val logger: Logger,
    private val activity: RemoteDocumentActivity = RemoteDocumentActivity(),
    private val onCanonicalRefreshed: suspend (DocumentVersionId) -> Unit = {},
    private val onArrived: suspend (DocumentVersionId) -> Unit = {},
) {
    // Unknown keys are ignored so wire envelopes that carry extra fields still decode, and with
    // explicitNulls off, missing nullable fields decode as null.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    // Decrypts envelope payloads with the stream key and the resource AAD built in decryptParked.
    private val codec = AesGcmCodec()

    // Stages one snapshot version under tempDir/snapshot-stage/batchId, with files named by
    // version id. On success only the staged source stays on disk, since the canonical temp is
    // removed during staging; it lives until cleanSnapshotStage. On any exception both files are
    // deleted and the error is rethrown unchanged.
    internal suspend fun stageSnapshotDocument(
        metadata: DocumentResourceV1,
        dto: DocumentVersionResourceV1,
        batchId: String,
    ): SnapshotDocumentStage {
        // createDirectories succeeds when the directory already exists, so every document of one
        // batch shares the same stage directory.
        val stageRoot = withContext(ioDispatcher) {
            Files.createDirectories(tempDir.resolve("snapshot-stage").resolve(batchId))
        }
        val stagedSource = stageRoot.resolve("${dto.versionId}.source")
        val canonicalTemp = stageRoot.resolve("${dto.versionId}.canonical")
        return try {
            stageSnapshotDocumentUnsafe(metadata, dto, stagedSource, canonicalTemp)
        } catch (error: Exception) {
            // Staged files are removed even when the calling coroutine is cancelled.
            withContext(NonCancellable + ioDispatcher) {
                Files.deleteIfExists(stagedSource)
                Files.deleteIfExists(canonicalTemp)
            }
            throw error
        }
    }

    // Downloads the source and canonical text blobs of a snapshot version, verifies the
    // source against its recorded hash and size, then chunks, structures and embeds it.
    private suspend fun stageSnapshotDocumentUnsafe(
        metadata: DocumentResourceV1,
        dto: DocumentVersionResourceV1,
        stagedSource: Path,
        canonicalTemp: Path,
    ): SnapshotDocumentStage {
        val documentId = DocumentId(dto.documentId)
        val versionId = DocumentVersionId(dto.versionId)
        val stream = SyncStream.Brain(BrainId(metadata.brainId))
        // Passing null means the stream's current epoch is always used here; without one this
        // throws KEY_WRAP_MISSING before anything is downloaded.
        val epoch = fallbackEpochFor(stream, null)
        downloader.downloadTo(
            BlobId(dto.sourceBlobId),
            stream,
            epoch,
            ContentRole.ORIGINAL_SOURCE,
            stagedSource,
        )
        // Both hash and byte size have to match the version resource; either mismatch is reported
        // as DECRYPT_FAILED and triggers the cleanup in the caller.
        val actualHash = withContext(ioDispatcher) { stageSnapshotDocumentUnsafeActualHash(stagedSource) }
        if (actualHash != dto.contentSha256 || Files.size(stagedSource) != dto.fileSizeBytes) {
            throw SyncException(SyncErrorCode.DECRYPT_FAILED, "staged source integrity mismatch")
        }
        downloader.downloadTo(
            BlobId(dto.canonicalTextBlobId),
            stream,
            epoch,
            ContentRole.CANONICAL_TEXT,
            canonicalTemp,
        )
        // The whole canonical file is read into memory and decoded, after which the temp file is
        // no longer needed and is deleted.
        val format = withContext(ioDispatcher) {
            CanonicalSyncFormatV2.decode(Files.readAllBytes(canonicalTemp))
        }
        withContext(ioDispatcher) { Files.deleteIfExists(canonicalTemp) }
        val canonical = format.toCanonicalDocument()
        val drafts = withContext(ioDispatcher) { chunker.chunk(canonical) }
        // Chunk ids are random, so staging the same version twice yields different chunk ids for
        // identical text.
        val chunks = drafts.map { draft ->
            DocumentChunk(
                id = DocumentChunkId.random(),
                documentId = documentId,
                documentVersionId = versionId,
                brainId = BrainId(metadata.brainId),
                chunkIndex = draft.chunkIndex,
                text = draft.text,
                headingPath = draft.headingPath,
                startAnchor = draft.startAnchor,
                endAnchor = draft.endAnchor,
                characterCount = draft.characterCount,
            )
        }
        val structure = withContext(ioDispatcher) {
            stageSnapshotDocumentUnsafeStructure(
                canonical,
                metadata,
                dto.documentId,
                dto.versionId,
            )
        }
        // The store-relative path where the source will live once promoted; it is recorded in both
        // the version and the stage so promotion and recovery use the same destination.
        val sourceRelativePath = fileStore.sourceRelativePath(
            documentId,
            versionId,
            metadata.originalExtension,
        )
        // Embeddings are computed here, outside any transaction, so the persist step only has to
        // write prepared vectors.
        val embeddings = indexers.embedding.prepareChunks(chunks)
        // The document starts as Importing with no latest version;
        // markRemoteReadyInCurrentTransaction later sets it ready. createdAt comes from the remote
        // metadata while updatedAt is this device's clock.
        return SnapshotDocumentStage(
            document = Document(
                id = documentId,
                brainId = BrainId(metadata.brainId),
                displayName = metadata.displayName,
                mediaType = metadata.mediaType,
                originalExtension = metadata.originalExtension,
                latestVersionId = null,
                status = DocumentStatus.Importing,
                createdAt = Instant.ofEpochMilli(metadata.createdAtEpochMillis),
                updatedAt = clock.instant(),
            ),
            version = DocumentVersion(
                id = versionId,
                documentId = documentId,
                contentSha256 = dto.contentSha256,
                fileSizeBytes = dto.fileSizeBytes,
                importedRelativePath = sourceRelativePath,
                extractorId = dto.extractorId,
                extractorVersion = dto.extractorVersion,
                createdAt = Instant.ofEpochMilli(dto.createdAtEpochMillis),
                structureVersion = 2,
            ),
            canonicalText = format.canonicalText(),
            canonical = canonical,
            chunks = chunks,
            structure = structure,
            chunkLinks = StructureBuilder.chunkLinks(structure, chunks, drafts),
            embeddings = embeddings,
            sourceBlobId = BlobId(dto.sourceBlobId),
            canonicalTextBlobId = BlobId(dto.canonicalTextBlobId),
            stagedSource = stagedSource,
            importedRelativePath = sourceRelativePath,
            advisorySourceRevisionId = dto.sourceRevisionId,
        )
    }

    // Writes a prepared stage using the caller's open transaction and takes no lock of its own.
    // Order: staged rows, advisory revision check, full-text chunks, prepared embeddings, then the
    // ready mark with the current embedding model id.
    internal fun persistSnapshotStageInCurrentTransaction(stage: SnapshotDocumentStage) {
        val inserted =
            persistence.persistRemoteStagedInCurrentTransaction(
                stage.document,
                stage.version,
                stage.canonicalText,
                stage.canonical,
                stage.chunks,
                stage.structure,
                stage.chunkLinks,
                stage.sourceBlobId,
                stage.canonicalTextBlobId,
            )
        // When persistRemoteStagedInCurrentTransaction reports nothing inserted, no revision
        // check, indexing or ready mark happens for this stage.
        if (!inserted) return
        // Runs after the insert because it reads the version's source revision back from the
        // database; a mismatch throws ENVELOPE_INVALID, and whether the rows already written
        // survive depends on the caller's transaction.
        verifyAdvisoryRevision(
            versionId = stage.version.id,
            advisory = stage.advisorySourceRevisionId,
        )
        indexers.fts.persistChunksInCurrentTransaction(stage.chunks)
        indexers.embedding.persistPreparedInCurrentTransaction(stage.embeddings)
        persistence.markRemoteReadyInCurrentTransaction(
            id = stage.document.id,
            versionId = stage.version.id,
            embeddingModelId = indexers.embeddingModelId,
        )
    }

    // Runs as NonCancellable on the IO dispatcher so cleanup of a journal is not abandoned halfway
    // by cancellation. Leftover .part files are deleted first, then each .journal file is checked
    // entry by entry; a journal is deleted only when every uncommitted entry's destination could
    // be removed.
    internal suspend fun recoverSnapshotPromotions() {
        withContext(NonCancellable + ioDispatcher) {
            val directory = promotionJournalDirectory()
            if (!Files.isDirectory(directory)) return@withContext
            try {
                // Files.list streams are closed by use; otherwise the directory handle stays open.
                Files.list(directory).use { stream ->
                    stream.filter { it.fileName.toString().endsWith(".part") }.forEach {
                        Files.deleteIfExists(it)
                    }
                }
                Files.list(directory).use { journals ->
                    journals.filter {
                        Files.isRegularFile(it) && it.fileName.toString().endsWith(".journal")
                    }.sorted().forEach { journal ->
                        var cleaned = true
                        // Entries whose promotion did not fully commit get their destination removed.
                        Files.readAllLines(journal).filter(String::isNotBlank)
                            .map(::decodeJournalEntry)
                            .forEach { entry ->
                                val row =
                                    database.documentQueries.selectVersionById(entry.versionId.value)
                                        .executeAsOneOrNull()
                                // An entry counts as committed only when the version row exists
                                // for that document with the journaled path, the document is READY
                                // with this version as latest, and the stored file exists with the
                                // row's hash. Example: a READY document whose latest_version_id
                                // names a different version makes the entry uncommitted, and its
                                // file is deleted.
                                val committed = row != null &&
                                    row.document_id == entry.documentId.value &&
                                    row.imported_relative_path == entry.relativePath &&
                                    database.documentQueries.selectDocumentById(entry.documentId.value)
                                    .executeAsOneOrNull()?.let { document ->
                                        document.status == "READY" &&
                                            document.latest_version_id == entry.versionId.value
                                    } == true &&
                                    fileStore.exists(entry.relativePath) &&
                                    fileStore.sha256(entry.relativePath) == row.content_sha256
                                // deleteSnapshotDestination returns false only when resolving or
                                // deleting threw, which marks the whole journal as not cleaned.
                                if (!committed &&
                                    !deleteSnapshotDestination(entry.relativePath)
                                ) {
                                    cleaned = false
                                }
                            }
                        // Throwing leaves this journal on disk and stops processing later
                        // journals, so the next recovery call retries from the start.
                        if (!cleaned) {
                            throw SyncException(
                                SyncErrorCode.UNKNOWN,
                                "snapshot promotion recovery failed",
                            )
                        }
                        Files.deleteIfExists(journal)
                    }
                }
            } catch (error: SyncException) {
                throw error
            } catch (error: IllegalArgumentException) {
                throw SyncException(
                    SyncErrorCode.ENVELOPE_INVALID,
                    "snapshot promotion journal is invalid",
                    error,
                )
            } catch (error: Exception) {
                throw SyncException(SyncErrorCode.UNKNOWN, "snapshot promotion recovery failed", error)
            }
            // Reached only when every journal was cleaned; the directory delete fails silently if
            // it still holds files.
            runCatching { Files.deleteIfExists(directory) }
        }
    }

    // Writes one journal line per stage for the batch. CREATE_NEW makes the write throw
    // FileAlreadyExistsException when a journal for the same batchId is still present, instead of
    // overwriting its entries.
    internal suspend fun beginSnapshotPromotion(batchId: String, stages: List<SnapshotDocumentStage>) {
        withContext(ioDispatcher) {
            val journal = promotionJournalDirectory()
            Files.createDirectories(journal)
            val metadata = buildString {
                stages.forEach { stage ->
                    appendLine(
                        encodeJournalEntry(PromotionJournalEntry(
                            documentId = stage.document.id,
                            versionId = stage.version.id,
                            relativePath = stage.importedRelativePath,
                        )),
                    )
                }
            }.toByteArray(Charsets.UTF_8)
            Files.write(
                journal.resolve("$batchId.journal"),
                metadata,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            )
        }
    }

    // Passes when the destination is absent; an existing destination must already hold the staged
    // version's content, otherwise require throws IllegalArgumentException.
    internal suspend fun preflightSnapshotSource(stage: SnapshotDocumentStage) {
        withContext(ioDispatcher) {
            if (fileStore.exists(stage.importedRelativePath)) {
                require(fileStore.sha256(stage.importedRelativePath) == stage.version.contentSha256) {
                    "existing managed snapshot source has different content"
                }
            }
        }
    }

    internal suspend fun snapshotSourceExists(stage: SnapshotDocumentStage): Boolean =
        withContext(ioDispatcher) {
            fileStore.exists(stage.importedRelativePath)
        }

    // The result is true only when this call copied the staged source into the store; false means
    // a file with the expected hash was already there, and a differing one makes require throw.
    internal suspend fun promoteSnapshotSource(stage: SnapshotDocumentStage): Boolean = withContext(ioDispatcher) {
        val destinationExisted = fileStore.exists(stage.importedRelativePath)
        if (!destinationExisted) {
            fileStore.copyIntoStore(stage.stagedSource, stage.importedRelativePath)
        } else {
            require(fileStore.sha256(stage.importedRelativePath) == stage.version.contentSha256) {
                "existing managed snapshot source has different content"
            }
        }
        !destinationExisted
    }

    // Deletes the destination and, when empty, its version and document directories; returns false
    // if resolving or deleting the file threw.
    internal suspend fun rollbackSnapshotSource(stage: SnapshotDocumentStage): Boolean = withContext(NonCancellable + ioDispatcher) {
        deleteSnapshotDestination(stage.importedRelativePath)
    }

    // Deletes the batch journal, then tries the journal directory. The returned Result reflects
    // only the directory removal: true when removed, false when already absent, failure when other
    // journals remain or the delete throws.
    internal suspend fun completeSnapshotPromotion(batchId: String): Result<Boolean> = withContext(NonCancellable + ioDispatcher) {
        runCatching { Files.deleteIfExists(promotionJournalDirectory().resolve("$batchId.journal")) }
        runCatching { Files.deleteIfExists(promotionJournalDirectory()) }
    }

    // Removes only the staged source file; the batch stage directory is left in place.
    internal suspend fun cleanSnapshotStage(stage: SnapshotDocumentStage) {
        withContext(NonCancellable + ioDispatcher) {
            Files.deleteIfExists(stage.stagedSource)
        }
    }

    // Kept apart from snapshot-stage so recovery only ever scans journal and .part files.
    internal fun promotionJournalDirectory(): Path = tempDir.resolve("snapshot-promotion-journal")

    // Journal line format: documentId|versionId|base64url(relativePath)
    internal fun encodeJournalEntry(entry: PromotionJournalEntry): String {
        // The path is base64url-encoded without padding, so a '|' or a newline inside it cannot
        // split or break the journal line. Example: documentId d1, versionId v1 and path
        // documents/d1/v1/source.pdf give d1|v1| followed by the encoded path.
        val encodedPath = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(entry.relativePath.encodeToByteArray())
        return "${entry.documentId.value}|${entry.versionId.value}|$encodedPath"
    }

    // Rejects lines without exactly three fields and destinations outside
    // documents/<documentId>/<versionId>/, so a line can only point into its own version's
    // directory. Example: versionId v1 with path documents/d1/v2/x fails the second require.
    private fun decodeJournalEntry(line: String): PromotionJournalEntry {
        val fields = line.split('|')
        require(fields.size == 3) { "invalid snapshot promotion journal" }
        val documentId = DocumentId(fields[0])
        val versionId = DocumentVersionId(fields[1])
        val relativePath = Base64.getUrlDecoder().decode(fields[2]).decodeToString()
        require(relativePath.startsWith("documents/${documentId.value}/${versionId.value}/")) {
            "invalid snapshot promotion destination"
        }
        // Resolved only to validate the destination against the store.
        fileStore.resolve(relativePath)
        return PromotionJournalEntry(documentId, versionId, relativePath)
    }

    // For a path such as documents/d/v/file it deletes the file, then tries documents/d/v and
    // documents/d, which only succeed when empty; failures on the parent directories are ignored.
    // An absent file still yields true.
    private fun deleteSnapshotDestination(relativePath: String): Boolean {
        return try {
            val target = fileStore.resolve(relativePath)
            Files.deleteIfExists(target)
            runCatching { Files.deleteIfExists(target.parent) }
            runCatching { Files.deleteIfExists(target.parent.parent) }
            true
        } catch (_: Exception) {
            false
        }
    }

    // Fresh accessor to the workspace sync queries on each read.
    internal val queries: WorkspaceSyncQueries
        get() = database.workspaceSyncQueries

    /** Runs one materialization pass over parked `BLOB_DEPENDENCY` envelopes. */
    suspend fun materializeOnce(): Outcome {
        // The mode comes from the global sync profile for this workspace; any mode other than
        // ENABLED, including a missing profile row, returns Idle without reading or consuming
        // envelopes.
        val mode = withContext(ioDispatcher) {
            SyncMode.fromStorage(globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()?.mode)
        }
        if (mode != SyncMode.ENABLED) return Outcome.Idle

        // All pending envelopes are loaded and filtered by reason in memory, on the IO dispatcher.
        val parked = withContext(ioDispatcher) {
            queries.selectPendingEnvelopes().executeAsList()
                .filter { it.reason == "BLOB_DEPENDENCY" }
        }
        if (parked.isEmpty()) return Outcome.Idle

        // Decrypt every parked envelope once; rows that cannot be decrypted are skipped here.
        val decoded = parked.mapNotNull { row ->
            try {
                // Returns null when the wire envelope cannot convert or no key exists for its
                // stream and epoch; any thrown error is logged by class name only and the row
                // stays parked.
                decryptParked(row.server_seq, row.envelope_json)
            } catch (ex: Exception) {
                logger.warn("remote_envelope_skipped", "cause" to ex.javaClass.simpleName)
                null
            }
        }
        // Document metadata envelopes keyed by document id; toMap keeps the last envelope when two
        // carry the same id.
        val documentEnvelopes = decoded
            .filter { it.envelope.entityType == SyncEntityType.DOCUMENT }
            .mapNotNull { parkedDoc ->
                try {
                    DocumentResourceV1.decode(parkedDoc.plaintext).documentId to parkedDoc
                } catch (ex: Exception) {
                    logger.warn(
                        "remote_document_skipped",
                        "code" to "ENVELOPE_INVALID",
                        "cause" to ex.javaClass.simpleName,
                    )
                    null
                }
            }
            .toMap()
        // Versions are processed in the order the pending query returned them.
        val versionEnvelopes = decoded.filter { it.envelope.entityType == SyncEntityType.DOCUMENT_VERSION }

        var materialized = 0
        var skipped = 0
        // A DocumentException from any version ends the whole pass as Failed; versions already
        // materialized in this pass stay applied and consumed.
        try {
            versionEnvelopes.forEach { version ->
                val versionDto = try {
                    // An undecodable version payload is counted as skipped, and its envelope is
                    // never consumed, so it is retried on every later pass.
                    DocumentVersionResourceV1.decode(version.plaintext)
                } catch (ex: Exception) {
                    logger.warn(
                        "remote_document_skipped",
                        "code" to "ENVELOPE_INVALID",
                        "cause" to ex.javaClass.simpleName,
                    )
                    skipped++
                    return@forEach
                }
                try {
                    // A missing entry in documentEnvelopes passes null, which makes
                    // materializeVersion fall back to the local document row.
                    if (materializeVersion(versionDto, documentEnvelopes[versionDto.documentId], version)) {
                        materialized++
                    }
                } catch (ex: SyncException) {
                    // Decryption, envelope, signature and missing-key errors skip the version and
                    // keep its envelopes parked; any other sync code returns Failed at once,
                    // leaving later versions for the next pass.
                    if (ex.code in SKIP_DOCUMENT_CODES) {
                        // Skip a single problematic document instead of failing the whole pass.
                        logger.warn(
                            "remote_document_skipped",
                            "code" to ex.code.name,
                            "versionId" to versionDto.versionId,
                        )
                        skipped++
                    } else {
                        logger.warn("remote_document_failed", "code" to ex.code.name)
                        return Outcome.Failed(ex.code)
                    }
                } catch (ex: IllegalArgumentException) {
                    // Invalid arguments raised during materialization are treated like an invalid
                    // envelope: logged, counted as skipped and left parked.
                    logger.warn(
                        "remote_document_skipped",
                        "code" to "ENVELOPE_INVALID",
                        "cause" to ex.javaClass.simpleName,
                        "versionId" to versionDto.versionId,
                    )
                    skipped++
                }
            }
            if (skipped > 0) {
                logger.info(
                    "remote_documents_skipped",
                    "count" to skipped,
                    "materialized" to materialized,
                )
            }
        } catch (ex: DocumentException) {
            logger.warn("remote_document_failed", "documentError" to ex.error.code)
            // Example: DocumentError.EmbeddingModelUnavailable maps to
            // EMBEDDING_MODEL_UNAVAILABLE; every other document error maps to UNKNOWN.
            val code = if (ex.error == DocumentError.EmbeddingModelUnavailable) {
                SyncErrorCode.EMBEDDING_MODEL_UNAVAILABLE
            } else {
                SyncErrorCode.UNKNOWN
            }
            return Outcome.Failed(code)
        }
        // Only applied versions count; tombstoned, stale and skipped versions do not, so a pass
        // that only skipped or consumed returns Idle.
        return if (materialized == 0) Outcome.Idle else Outcome.Materialized(materialized)
    }

    // One decrypted pending envelope: its server sequence, the domain envelope and the decrypted
    // payload bytes.
    internal class Parked(
        val serverSeq: Long,
        val envelope: ClientEnvelopeV1,
        val plaintext: ByteArray,
    )

    private fun decryptParked(seq: Long, wireJson: String): Parked? {
        /**
         * Parse or decryption failures throw to the caller; only an unconvertible envelope or a
         * missing key return null.
         */
        val wire = json.decodeFromString(EnvelopeWireDto.serializer(), wireJson)
        val envelope = wire.toDomainEnvelope() ?: return null
        val key =
            try {
                keyManager.keyFor(envelope.stream, envelope.keyEpoch)
            } catch (_: SyncException) {
                // No key for this stream and epoch; skip the envelope.
                return null
            }
        /**
         * The AAD binds stream, entity type and id, operation, key epoch and resource version, so
         * AES-GCM decryption fails if the ciphertext is presented under any other of these values.
         */
        val aad =
            ProtocolV1Transcripts.resourceAad(
                stream = envelope.stream,
                entityType = envelope.entityType,
                entityId = envelope.entityId,
                operation = envelope.operation,
                keyEpoch = envelope.keyEpoch,
                resourceVersion = envelope.resourceVersion,
            )
        val plaintext = codec.decrypt(key, envelope.payloadCiphertext, aad)
        return Parked(seq, envelope, plaintext)
    }

    /**
     * Materializes one document version. Returns false without applying when the document is
     * tombstoned or the remote version is older than the local one (the envelopes are consumed),
     * or when no document metadata is available (the envelopes are left unconsumed). Returns true
     * once the version has been applied and its envelopes consumed.
     */
    private suspend fun materializeVersion(
        dto: DocumentVersionResourceV1,
        doc: Parked?,
        version: Parked,
    ): Boolean {
        // A tombstoned document is not resurrected; its envelopes are consumed without applying.
        val tombstoned =
            withContext(ioDispatcher) {
                // A missing entity state counts as not tombstoned.
                queries
                    .selectEntityState("DOCUMENT", dto.documentId)
                    .executeAsOneOrNull()
                    ?.tombstone
                    ?: false
            }
        if (tombstoned) {
            consume(listOfNotNull(doc, version))
            return false
        }
        // The carried HLC for the stale check: the document envelope's if present, otherwise
        // the version's.
        val carriedHlc = (doc ?: version).envelope.hlc
        if (olderThanLocal(dto, carriedHlc)) {
            logger.info("remote_version_older_than_local")
            consume(listOfNotNull(doc, version))
            return false
        }
        // When no metadata can be found, nothing is consumed, so both envelopes wait for a later
        // pass.
        val documentMeta = documentMetadata(dto, doc) ?: return false
        // The version envelope's epoch is the fallback key epoch; consume runs only after this
        // returns, so a throw leaves both envelopes parked, while the early superseded return
        // still leads to consumption.
        materializeDocument(documentMeta, dto, version.envelope.keyEpoch)
        consume(listOfNotNull(doc, version))
        return true
    }

    // Three cases: an unknown version is downloaded and persisted; a known version superseded
    // locally returns without indexing; a known version with a different canonical blob id is
    // refreshed. A known version with the same canonical blob id skips all downloads but is still
    // re-indexed and marked ready. The early return skips the ready log line, though finally still
    // clears the activity.
    suspend fun materializeDocument(
        metadata: DocumentResourceV1,
        dto: DocumentVersionResourceV1,
        fallbackEpoch: KeyEpoch? = null,
    ) {
        val documentId = DocumentId(dto.documentId)
        try {
            // Publishes SYNCING first and INDEXING later; finally clears the document's activity
            // on success, early return or exception.
            activity.publish(documentId, RemoteDocumentPhase.SYNCING)
            val existing = withContext(ioDispatcher) {
                database.documentQueries.selectVersionById(dto.versionId).executeAsOneOrNull()
            }
            // Set when an existing version got a new canonical text.
            var refreshed = false
            if (existing == null) {
                downloadAndPersist(metadata, dto, fallbackEpoch)
            } else {
                if (isSupersededLocally(existing)) {
                    logger.info("remote_version_superseded_locally")
                    return
                }
                if (existing.canonical_text_blob_id != dto.canonicalTextBlobId) {
                    refreshCanonical(metadata, dto, existing.source_blob_id, fallbackEpoch)
                    refreshed = true
                }
            }

            activity.publish(documentId, RemoteDocumentPhase.INDEXING)
            val versionId = DocumentVersionId(dto.versionId)
            // Embeddings are indexed before full-text search, and the ready mark comes only after
            // both succeed.
            indexers.embedding.indexDocumentVersion(versionId)
            indexers.fts.indexDocumentVersion(versionId)
            persistence.markReadyRemote(documentId, versionId, indexers.embeddingModelId)
            // onArrived fires for a new version and also for a known version whose canonical blob
            // id was unchanged; onCanonicalRefreshed only after refreshCanonical.
            queueFollowUps(versionId, refreshed = refreshed)
        } finally {
            activity.clear(documentId)
        }
        logger.info("remote_document_ready", "chunks" to "verified")
    }

    // Callback failures are logged and swallowed so a ready version is not reported as failed;
    // this CancellationException type is the one coroutine cancellation uses on the JVM, so
    // cancellation still propagates.
    private suspend fun queueFollowUps(versionId: DocumentVersionId, refreshed: Boolean) {
        try {
            if (refreshed) onCanonicalRefreshed(versionId)
            else onArrived(versionId)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            logger.warn("remote_follow_ups_failed", "cause" to e::class.simpleName)
        }
    }

    /**
     * True when the carried version is not held locally and a different version of the same
     * document has already been applied with an HLC later than [carriedAt], i.e. the carried
     * version is older than the document's current one.
     */
    private suspend fun olderThanLocal(dto: DocumentVersionResourceV1, carriedAt: HybridLogicalClock): Boolean =
        withContext(ioDispatcher) {
            // A version already held locally is never stale here; materializeDocument decides what
            // to do with known versions.
            if (database.documentQueries.selectVersionById(dto.versionId).executeAsOneOrNull() != null) {
                return@withContext false
            }
            val current = database.documentQueries.selectDocumentById(dto.documentId).executeAsOneOrNull()
                ?: return@withContext false
            val currentVersionId = current.latest_version_id ?: return@withContext false
            if (currentVersionId == dto.versionId) return@withContext false
            // Compare with the document entity's applied HLC; a missing entity state counts as not older.
            val state = queries.selectEntityState("DOCUMENT", dto.documentId).executeAsOneOrNull()
                ?: return@withContext false
            // The comparison uses HybridLogicalClock's own ordering; an applied state equal to the
            // carried clock does not count as older.
            hlcOf(state.hlc_wall_millis, state.hlc_logical, state.hlc_device_id) > carriedAt
        }

    /**
     * True only when this device holds a different version of the same document with a timestamp at
     * or after [existing].
     */
    private suspend fun isSupersededLocally(existing: Document_version): Boolean = withContext(ioDispatcher) {
        val current = database.documentQueries.selectDocumentById(existing.document_id).executeAsOneOrNull()
            ?: return@withContext false
        val currentVersionId = current.latest_version_id ?: return@withContext false
        if (currentVersionId == existing.id) return@withContext false
        val currentVersion = database.documentQueries.selectVersionById(currentVersionId).executeAsOneOrNull()
            ?: return@withContext false
        // Equal timestamps count as superseded. Example: local latest v2 and incoming v1 both
        // created at the same instant means v1 is not re-indexed.
        currentVersion.created_at >= existing.created_at
    }

    /**
     * Downloads a version's CanonicalSyncFormatV2 and replaces its canonical content,
     * then checks the advisory source revision and records the version's blob ids.
     * A source blob mismatch is only logged.
     */
    private suspend fun refreshCanonical(
        document: DocumentResourceV1,
        version: DocumentVersionResourceV1,
        expectedSourceBlobId: String?,
        envelopeKeyEpoch: KeyEpoch?,
    ) {
        val documentId = DocumentId(version.documentId)
        val versionId = DocumentVersionId(version.versionId)
        // Processing continues on a source blob mismatch; the stored source file is left as it is.
        if (expectedSourceBlobId != version.sourceBlobId) {
            logger.warn("remote_version_source_mismatch")
        }
        val stream = SyncStream.Brain(BrainId(document.brainId))
        // The envelope's epoch is used when present; otherwise the stream's current one, or
        // KEY_WRAP_MISSING.
        val epoch = fallbackEpochFor(stream, envelopeKeyEpoch)

        val canonicalTemp = tempDir.resolve("${version.versionId}.canonical.part")
        downloader.downloadTo(BlobId(version.canonicalTextBlobId), stream, epoch, ContentRole.CANONICAL_TEXT, canonicalTemp)
        val canonicalFormat = withContext(ioDispatcher) { refreshCanonicalFormat(canonicalTemp) }
        val canonicalDocument = canonicalFormat.toCanonicalDocument()

        val brainId = BrainId(document.brainId)
        val structure = withContext(ioDispatcher) {
            refreshCanonicalStructure(canonicalDocument, brainId, version.documentId, version.versionId)
        }
        val drafts = withContext(ioDispatcher) { chunker.chunk(canonicalDocument) }
        val chunks = chunksFrom(drafts, documentId, versionId, brainId)
        // Replacement chunks get fresh random ids from chunksFrom.
        persistence.replaceCanonicalContent(
            versionId,
            canonicalFormat.canonicalText(),
            canonicalDocument,
            chunks,
            structure,
            StructureBuilder.chunkLinks(structure, chunks, drafts),
        )
        // Runs after the replacement, so a mismatch surfaces as ENVELOPE_INVALID with the new
        // canonical content already written.
        withContext(ioDispatcher) { verifyAdvisoryRevision(versionId, version.sourceRevisionId) }
        withContext(ioDispatcher) {
            // Blob ids are written last: if any earlier step throws, the stored canonical blob id
            // still differs from the incoming one and a later materializeDocument call refreshes
            // again.
            database.documentQueries.setVersionBlobIds(
                version.sourceBlobId,
                version.canonicalTextBlobId,
                version.versionId,
            )
        }
        logger.info("remote_version_canonical_refreshed", "blocks" to canonicalDocument.blocks.size)
    }

    /**
     * Turns chunk drafts into chunks of the given document version, each with a
     * fresh random chunk id.
     */
    private fun chunksFrom(
        drafts: List<ChunkDraft>,
        documentId: DocumentId,
        versionId: DocumentVersionId,
        brainId: BrainId,
    ): List<DocumentChunk> = drafts.map { draft ->
        DocumentChunk(
            DocumentChunkId.random(),
            documentId,
            versionId,
            brainId,
            draft.chunkIndex,
            draft.text,
            draft.headingPath,
            draft.startAnchor,
            draft.endAnchor,
            draft.characterCount,
        )
    }

    /**
     * Resolves the document metadata for a version: decoded from the parked envelope
     * when there is one, otherwise rebuilt from the local document row. Returns null
     * when no such document exists locally.
     */
    private suspend fun documentMetadata(
        dto: DocumentVersionResourceV1,
        parked: Parked?,
    ): DocumentResourceV1? {
        if (parked != null) {
            // A parked document envelope always wins over the local row, even when that row
            // exists.
            return DocumentResourceV1.decode(parked.plaintext)
        }
        val row = withContext(ioDispatcher) {
            database.documentQueries.selectDocumentById(dto.documentId).executeAsOneOrNull()
        } ?: run {
            logger.warn("remote_version_without_document")
            return null
        }
        // The rebuilt resource uses the incoming version's id and the row's creation time
        // converted to epoch milliseconds.
        return DocumentResourceV1(
            row.id,
            row.brain_id,
            row.display_name,
            row.media_type,
            row.original_extension,
            dto.versionId,
            row.created_at.toEpochMilli(),
        )
    }

    // Creates the document row if needed, stores the source, verifies its hash on the copy in the
    // store, then decodes, structures, chunks and persists the canonical content before recording
    // the blob ids. A hash mismatch throws DECRYPT_FAILED, which materializeOnce counts as a
    // skipped document.
    private suspend fun downloadAndPersist(
        metadata: DocumentResourceV1,
        dto: DocumentVersionResourceV1,
        fallbackEpoch: KeyEpoch?,
    ) {
        val documentId = DocumentId(dto.documentId)
        val versionId = DocumentVersionId(dto.versionId)
        val stream = SyncStream.Brain(BrainId(metadata.brainId))
        val epoch = fallbackEpochFor(stream, fallbackEpoch)
        // Makes sure the document row exists before any version content is persisted for it.
        ensureDocumentRow(metadata, documentId)

        // 1. Stream the encrypted source blob into the workspace file store.
        val relativePath = fileStore.sourceRelativePath(documentId, versionId, metadata.originalExtension)
        val sourceTemp = tempDir.resolve("${dto.versionId}.source.part")
        downloader.downloadTo(BlobId(dto.sourceBlobId), stream, epoch, ContentRole.ORIGINAL_SOURCE, sourceTemp)
        withContext(ioDispatcher) { fileStore.copyIntoStore(sourceTemp, relativePath) }
        withContext(ioDispatcher) { deleteSourceTemp(sourceTemp) }

        val actualSha = withContext(ioDispatcher) { fileStore.sha256(relativePath) }
        if (actualSha != dto.contentSha256) {
            throw SyncException(SyncErrorCode.DECRYPT_FAILED, "source content hash mismatch")
        }

        // 2. Stream the canonical-text blob and deserialize it.
        val canonicalTemp = tempDir.resolve("${dto.versionId}.canonical.part")
        downloader.downloadTo(BlobId(dto.canonicalTextBlobId), stream, epoch, ContentRole.CANONICAL_TEXT, canonicalTemp)
        val format = withContext(ioDispatcher) { readCanonicalFormat(canonicalTemp) }
        val canonical = format.toCanonicalDocument()
        val brainId = BrainId(metadata.brainId)
        val structure = withContext(ioDispatcher) { downloadAndPersistStructure(canonical, brainId, dto.documentId, dto.versionId) }
        val drafts = withContext(ioDispatcher) { chunker.chunk(canonical) }
        val chunks = chunksFrom(drafts, documentId, versionId, brainId)

        // 3. Persist locally, pinned to the local attachment path.
        val version = DocumentVersion(
            id = versionId,
            documentId = documentId,
            contentSha256 = dto.contentSha256,
            fileSizeBytes = dto.fileSizeBytes,
            importedRelativePath = relativePath,
            extractorId = dto.extractorId,
            extractorVersion = dto.extractorVersion,
            createdAt = Instant.ofEpochMilli(dto.createdAtEpochMillis),
            structureVersion = 2,
        )
        persistence.persistCanonicalContent(
            version = version,
            canonicalText = format.canonicalText(),
            canonical = canonical,
            chunks = chunks,
            structure = structure,
            chunkLinks = StructureBuilder.chunkLinks(structure, chunks, drafts),
        )

        // 4. Record the source and canonical blob ids for this version.
        withContext(ioDispatcher) {
            // materializeDocument compares the stored canonical blob id against later incoming
            // versions to decide whether to refresh.
            database.documentQueries.setVersionBlobIds(
                source_blob_id = dto.sourceBlobId,
                canonical_text_blob_id = dto.canonicalTextBlobId,
                id = dto.versionId,
            )
        }
    }

    // A null advisory skips the check. Otherwise the local source revision must equal it; a
    // missing local row yields null and therefore a mismatch. Example: advisory r1 with no local
    // revision throws ENVELOPE_INVALID.
    private fun verifyAdvisoryRevision(versionId: DocumentVersionId, advisory: String?) {
        if (advisory == null) return
        val local = database.documentQueries.selectSourceRevisionForVersion(versionId.value)
            .executeAsOneOrNull()?.source_revision_id
        if (local != advisory) throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "source revision mismatch")
    }

    // KEY_WRAP_MISSING is in SKIP_DOCUMENT_CODES, so in materializeOnce a missing key skips the
    // version rather than failing the pass.
    private fun fallbackEpochFor(stream: SyncStream, envelopeEpoch: KeyEpoch?): KeyEpoch =
        envelopeEpoch
            ?: (keyManager.currentEpoch(stream)
                ?: throw SyncException(SyncErrorCode.KEY_WRAP_MISSING, "no key for document stream"))

    /**
     * Creates the document row in `Importing` status through [ImportPersistencePort]
     * unless a row with [documentId] already exists.
     */
    private suspend fun ensureDocumentRow(metadata: DocumentResourceV1, documentId: DocumentId) {
        // The existence check and the create are separate steps; an existing row is left
        // unchanged, including its name and status.
        val known = withContext(ioDispatcher) {
            database.documentQueries.selectDocumentById(documentId.value).executeAsOneOrNull() != null
        }
        if (known) return
        persistence.createImportingDocument(
            Document(
                id = documentId,
                brainId = BrainId(metadata.brainId),
                displayName = metadata.displayName,
                mediaType = metadata.mediaType,
                originalExtension = metadata.originalExtension,
                latestVersionId = null,
                status = DocumentStatus.Importing,
                createdAt = Instant.ofEpochMilli(metadata.createdAtEpochMillis),
                updatedAt = clock.instant(),
            ),
        )
    }

    // Builds the clock used to compare stored entity state against carried envelope clocks.
    internal fun hlcOf(wallMillis: Long, logical: Long, deviceId: String): HybridLogicalClock =
        HybridLogicalClock(wallMillis, logical, DeviceId(deviceId))

    // Envelope consumption is serialized with other database writers through the write lock and
    // runs on the IO dispatcher.
    private suspend fun consume(envelopes: List<Parked>) {
        writeLock.withWriteLock {
            withContext(ioDispatcher) { consumeEnvelopes(envelopes) }
        }
    }

    // Result of one materializeOnce pass: nothing applied, a count of applied versions, or the
    // sync error code that stopped the pass.
    public sealed interface Outcome {
        public data object Idle : Outcome
        public data class Materialized(val documents: Int) : Outcome
        public data class Failed(val code: SyncErrorCode) : Outcome
    }


    // One journal line: the document, the version and the store-relative destination of its
    // promoted source.
    internal data class PromotionJournalEntry(
        val documentId: DocumentId,
        val versionId: DocumentVersionId,
        val relativePath: String,
    )

    // Everything prepared for one snapshot version before the database transaction, including
    // prepared embeddings and the path of the staged source file, which stays on disk until
    // cleanSnapshotStage deletes it.
    data class SnapshotDocumentStage(
        val document: Document,
        val version: DocumentVersion,
        val canonicalText: String,
        val canonical: CanonicalDocument,
        val chunks: List<DocumentChunk>,
        val structure: VersionStructure,
        val chunkLinks: List<ChunkUnitLink>,
        val embeddings: List<PreparedChunkEmbedding>,
        val sourceBlobId: BlobId,
        val canonicalTextBlobId: BlobId,
        val stagedSource: Path,
        val importedRelativePath: String,
        val advisorySourceRevisionId: String?,
    )

    private companion object {
        /**
         * Sync error codes for which materializeOnce skips the single version and keeps going; any
         * other code ends the pass as Failed.
         */
        val SKIP_DOCUMENT_CODES = setOf(
            SyncErrorCode.DECRYPT_FAILED,
            SyncErrorCode.ENVELOPE_INVALID,
            SyncErrorCode.ENVELOPE_SIGNATURE_INVALID,
            SyncErrorCode.KEY_WRAP_MISSING,
        )

        @Deprecated("")
        const val REASON_BLOB = "BLOB_DEPENDENCY"
    }
}
