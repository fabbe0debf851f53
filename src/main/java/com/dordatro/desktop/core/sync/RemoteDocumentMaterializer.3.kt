package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.ingestion.DocumentIndexers
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

public class RemoteDocumentMaterializer internal constructor(
    internal val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    internal val fileStore: ImportedFileStore,
    private val persistence: ImportPersistencePort,
    private val indexers: DocumentIndexers,
) {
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
        // When nothing was inserted, indexing and the ready mark are skipped.
        if (!inserted) return
        verifyAdvisoryRevision(
            versionId = stage.version.id,
            advisory = stage.advisorySourceRevisionId,
        )
        indexers.fts.persistChunksInCurrentTransaction(stage.chunks)
        indexers.embedding.persistPreparedInCurrentTransaction(stage.embeddings)
        persistence.markRemoteReadyInCurrentTransaction(
            documentId = stage.document.id,
            versionId = stage.version.id,
            embeddingModelId = indexers.embeddingModelId,
        )
    }

    internal suspend fun recoverSnapshotPromotions() {
        // NonCancellable lets recovery run to the end even when the caller is cancelled, so a
        // journal is never left half-replayed.
        withContext(NonCancellable + ioDispatcher) {
            val directory = promotionJournalDirectory()
            if (!Files.isDirectory(directory)) return@withContext
            try {
                Files.list(directory).use { stream ->
                    stream.filter { it.fileName.toString().endsWith(".part") }.forEach {
                        Files.deleteIfExists(it)
                    }
                }
                Files.list(directory).use { journals ->
                    journals.filter {
                        // Journals are replayed in sorted path order.
                        Files.isRegularFile(it) && it.fileName.toString().endsWith(".journal")
                    }.sorted().forEach { journal ->
                        var cleaned = true
                        // Entries whose promotion did not fully commit get their destination removed.
                        Files.readAllLines(journal).filter(String::isNotBlank)
                            .map(::decodeJournalEntry)
                            .forEach { entry ->
                                val row =
                                    database.documentQueries.selectVersionById(entry.versionId)
                                        .executeAsOneOrNull()
                                // An entry counts as committed only if its version row exists for
                                // that document and path, the document is READY with this version
                                // as latest, and the file's SHA-256 matches the stored hash.
                                // Anything else has its destination deleted.
                                val committed = row != null &&
                                    row.document_id == entry.documentId &&
                                    row.imported_relative_path == entry.relativePath &&
                                    database.documentQueries.selectDocumentById(entry.documentId)
                                    .executeAsOneOrNull()?.let { document ->
                                        document.status == "READY" &&
                                            document.latest_version_id == entry.versionId
                                    } == true &&
                                    fileStore.exists(entry.relativePath) &&
                                    fileStore.sha256(entry.relativePath) == row.content_sha256
                                if (!committed &&
                                    !deleteSnapshotDestination(entry.relativePath)
                                ) {
                                    cleaned = false
                                }
                            }
                        // The journal is kept when any destination could not be removed, so a
                        // later recovery retries the same entries.
                        if (!cleaned) {
                            throw SyncException(
                                SyncErrorCode.UNKNOWN,
                                "snapshot promotion recovery failed",
                            )
                        }
                        // The journal is removed only after every one of its entries has been
                        // handled.
                        Files.deleteIfExists(journal)
                    }
                }
            } catch (error: SyncException) {
                // Rethrown as is so its code is not rewrapped as UNKNOWN below.
                throw error
            } catch (error: IllegalArgumentException) {
                // An IllegalArgumentException raised while replaying is reported as an invalid
                // journal, not a generic failure.
                throw SyncException(
                    SyncErrorCode.ENVELOPE_INVALID,
                    "snapshot promotion journal is invalid",
                    error,
                )
            } catch (error: Exception) {
                throw SyncException(SyncErrorCode.UNKNOWN, "snapshot promotion recovery failed", error)
            }
            // Best effort. deleteIfExists fails on a directory that still holds files, and that
            // failure is ignored.
            runCatching { Files.deleteIfExists(directory) }
        }
    }

    internal suspend fun beginSnapshotPromotion(batchId: String, stages: List<SnapshotDocumentStage>) {
        withContext(ioDispatcher) {
            val journal = promotionJournalDirectory()
            Files.createDirectories(journal)
            val metadata = buildString {
                // One line per stage. An empty list writes an empty journal.
                stages.forEach { stage ->
                    appendLine(
                        encodeJournalEntry(
                            documentId = stage.document.id,
                            versionId = stage.version.id,
                            relativePath = stage.importedRelativePath,
                        ),
                    )
                }
            }.toByteArray(Charsets.UTF_8)
            // CREATE_NEW makes the write fail if a journal for this batchId already exists,
            // instead of overwriting it.
            Files.write(
                journal.resolve("$batchId.journal"),
                metadata,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            )
        }
    }

    internal suspend fun preflightSnapshotSource(stage: SnapshotDocumentStage) {
        withContext(ioDispatcher) {
            if (fileStore.exists(stage.importedRelativePath)) {
                // An absent file passes. An existing one must already hold exactly this version's
                // content.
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
}
