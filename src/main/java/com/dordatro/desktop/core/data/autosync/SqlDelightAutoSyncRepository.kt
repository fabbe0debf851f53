/*
 * Stores and reads auto-sync state for the workspace database: which folders are linked to a
 * brain, each document's tracked row with its choice, folder link and last observation, and the
 * READY and MISSING_AT_SOURCE transitions on the documents table. Reads go through read, which
 * runs on the IO dispatcher and turns unexpected exceptions into
 * DocumentException(DatabaseFailure). Writes go through write, which takes the shared
 * DatabaseWriteLock before switching to the IO dispatcher. Multi-step writes sit in one SQLDelight
 * transaction, so their steps commit together. Log lines are written only after the write has
 * returned.
 */
package com.dordatro.desktop.core.data.autosync

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dordatro.desktop.core.data.document.documentStatusFrom
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.autosync.AutoSyncFolder
import com.dordatro.desktop.core.domain.autosync.FolderStatus
import com.dordatro.desktop.core.domain.autosync.IgnoredPath
import com.dordatro.desktop.core.domain.autosync.TrackedDocument
import com.dordatro.desktop.core.domain.autosync.TrackedLink
import com.dordatro.desktop.core.domain.autosync.TrackedRow
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.Source
import com.dordatro.desktop.core.domain.knowledge.SourceType
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.Auto_sync_folder
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** SQLDelight-backed [AutoSyncRepository]; all work runs on [ioDispatcher]. */
class SqlDelightAutoSyncRepository(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
) : AutoSyncRepository {

    /**
     * A getter rather than a stored field, so database.autoSyncQueries is read again on each
     * access; documents below works the same way.
     */
    private val queries get() = database.autoSyncQueries
    private val documents get() = database.documentQueries

    override suspend fun addFolder(folder: AutoSyncFolder) {
        write {
            queries.insertFolder(
                folder.id.value, folder.brainId.value, folder.rootPath, folder.enabled,
                folder.createdAt, folder.lastScanAt, folder.lastStatus.name,
            )
        }
        logger.info("auto_sync_folder_linked", "folderId" to folder.id.value, "brainId" to folder.brainId.value)
    }

    /**
     * Returns null when no folder row has this id.
     */
    override suspend fun getFolder(id: AutoSyncFolderId): AutoSyncFolder? = read {
        queries.selectFolderById(id.value).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun listFolders(brainId: BrainId): List<AutoSyncFolder> = read {
        queries.selectFoldersForBrain(brainId.value).executeAsList().map { it.toDomain() }
    }

    override suspend fun listAllFolders(): List<AutoSyncFolder> = read {
        queries.selectAllFolders().executeAsList().map { it.toDomain() }
    }

    /**
     * Re-runs the query and emits a fresh list whenever SQLDelight reports a change to the tables
     * it reads; rows are fetched on ioDispatcher.
     */
    override fun observeFolders(brainId: BrainId): Flow<List<AutoSyncFolder>> =
        queries.selectFoldersForBrain(brainId.value).asFlow()
            .mapToList(ioDispatcher).map { rows -> rows.map { it.toDomain() } }

    override suspend fun setFolderEnabled(id: AutoSyncFolderId, enabled: Boolean) {
        write {
            queries.updateFolderEnabled(enabled, id.value)
        }
    }

    override suspend fun recordFolderScan(id: AutoSyncFolderId, at: Instant, status: FolderStatus) {
        write {
            queries.updateFolderScan(at, status.name, id.value)
        }
    }

    /**
     * Returns how many documents linked to the folder went from MISSING_AT_SOURCE back to READY,
     * for example 3 when three of its files had vanished from disk.
     */
    override suspend fun unlinkFolder(id: AutoSyncFolderId, now: Instant): Int {
        val revived = write {
            // The missing ids are read before the links and the folder row are deleted. All three
            // steps share one transaction, so a failure leaves statuses, links and the folder as
            // they were.
            database.transactionWithResult {
                // Documents missing at source become ready again before the folder is removed.
                val missing = queries.selectMissingDocumentIdsForFolder(id.value).executeAsList()
                missing.forEach { documentId -> documents.updateDocumentReadyFromMissing(now, documentId) }
                queries.clearFolderLinksForFolder(id.value)
                queries.deleteFolder(id.value)
                missing.size
            }
        }
        logger.info("auto_sync_folder_unlinked", "folderId" to id.value, "revived" to revived)
        return revived
    }

    /**
     * The tracked row is created first if it is absent, so updateChoice has a row to change; both
     * steps share one transaction.
     */
    override suspend fun setChoice(documentId: DocumentId, brainId: BrainId, choice: AutoSyncChoice) {
        write {
            database.transaction {
                queries.insertTrackedIfAbsent(documentId.value, brainId.value)
                queries.updateChoice(choice.toColumn(), documentId.value)
            }
        }
        logger.info("auto_sync_choice_set", "documentId" to documentId.value, "choice" to choice.name)
    }

    /**
     * Each pinned row's nullable enabled column becomes a choice through toChoice: null is
     * Follows, true is On, false is Off.
     */
    override fun observePins(brainId: BrainId): Flow<Map<DocumentId, AutoSyncChoice>> =
        queries.selectPinnedForBrain(brainId.value).asFlow().mapToList(ioDispatcher).map { rows ->
            rows.associate { DocumentId(it.document_id) to it.enabled.toChoice() }
        }

    /**
     * This repository is passed in, so the flow can use the internal mapping helpers further down.
     */
    override fun observeTracked(brainId: BrainId): Flow<Map<DocumentId, TrackedRow>> =
        TrackedRowMapFlow(queries.selectTrackedForBrain(brainId.value).asFlow().mapToList(ioDispatcher), this)

    /**
     * A candidate with no latest_version_id throws DocumentException(DatabaseFailure), which read
     * rethrows unchanged. An origin_type that SourceType.valueOf does not know throws
     * IllegalArgumentException, which read wraps as DatabaseFailure.
     */
    override suspend fun listCandidates(brainId: BrainId): List<TrackedDocument> = read {
        queries.selectCandidatesForBrain(brainId.value).executeAsList().map { row ->
            TrackedDocument(
                documentId = DocumentId(row.document_id),
                status = documentStatusFrom(row.status, null),
                versionId = DocumentVersionId(row.latest_version_id ?: throw DocumentException(DocumentError.DatabaseFailure)),
                fileSizeBytes = row.file_size_bytes,
                contentSha256 = row.content_sha256,
                originalModifiedAt = row.original_modified_at,
                originType = SourceType.valueOf(row.origin_type),
                originUri = row.origin_uri,
                choice = row.pinned.toChoice(),
                folderId = row.folder_id?.let(::AutoSyncFolderId),
                relativePath = row.relative_path,
                lastSeenModifiedAt = row.last_seen_modified_at,
                lastErrorCode = row.last_error_code,
                folderEnabled = row.folder_enabled,
            )
        }
    }

    /**
     * Every link row must carry a relative_path, since the link is keyed on it; a null path throws
     * DocumentException(DatabaseFailure).
     */
    override suspend fun listLinks(folderId: AutoSyncFolderId): List<TrackedLink> = read {
        queries.selectLinksForFolder(folderId.value).executeAsList().map { row ->
            TrackedLink(
                documentId = DocumentId(row.document_id),
                status = documentStatusFrom(row.status, null),
                relativePath = row.relative_path ?: throw DocumentException(DocumentError.DatabaseFailure),
                fileSizeBytes = row.file_size_bytes,
                contentSha256 = row.content_sha256,
                lastSeenModifiedAt = row.last_seen_modified_at,
                choice = row.pinned.toChoice(),
            )
        }
    }

    /**
     * Null both when the document has no tracked row and when its row has no relative_path.
     */
    override suspend fun currentPath(documentId: DocumentId): String? = read {
        queries.selectTracked(documentId.value).executeAsOneOrNull()?.relative_path
    }

    /**
     * Uses the same create-then-update pattern as setChoice, so the first observation of a
     * document also creates its tracked row.
     */
    override suspend fun recordObserved(
        documentId: DocumentId,
        brainId: BrainId,
        lastSeen: Instant?,
        errorCode: String?,
    ) {
        write {
            database.transaction {
                queries.insertTrackedIfAbsent(documentId.value, brainId.value)
                queries.updateObserved(lastSeen, errorCode, documentId.value)
            }
        }
    }

    /**
     * Returns true only when the document existed with status READY and was moved to
     * MISSING_AT_SOURCE. A missing document or any other status gives false and changes nothing.
     */
    override suspend fun markMissing(documentId: DocumentId, now: Instant): Boolean {
        val changed = write {
            database.transactionWithResult {
                // The status is read and changed inside one transaction, so the check and the
                // update act on the same row state.
                val before = documents.selectDocumentById(documentId.value).executeAsOneOrNull()?.status
                if (before != "READY") return@transactionWithResult false
                documents.updateDocumentMissingAtSource(now, documentId.value)
                true
            }
        }
        // Only a real transition is logged, so repeated calls on an already missing document stay
        // quiet.
        if (changed) {
            logger.info("auto_sync_document_missing", "documentId" to documentId.value)
        }
        return changed
    }

    /**
     * The reverse of markMissing: returns true only if the document was MISSING_AT_SOURCE and is
     * now READY.
     */
    override suspend fun revive(documentId: DocumentId, now: Instant): Boolean {
        val changed = write { database.transactionWithResult { reviveInTransaction(documentId, now) } }
        if (changed) {
            logger.info("auto_sync_document_revived", "documentId" to documentId.value)
        }
        return changed
    }

    /**
     * Returns whether linking also revived the document. A missing document whose path is found
     * again returns to READY in the same commit as its new link.
     */
    override suspend fun linkPath(
        documentId: DocumentId,
        brainId: BrainId,
        folderId: AutoSyncFolderId,
        relativePath: String,
        alias: Source?,
        now: Instant,
    ): Boolean {
        val revived = write {
            // Clearing, linking, inserting the alias and reviving all commit or roll back
            // together.
            database.transactionWithResult {
                // A path maps to one document: reclaim it from any other document first.
                queries.clearFolderLinkAtPath(folderId.value, relativePath, documentId.value)
                queries.insertTrackedIfAbsent(documentId.value, brainId.value)
                // Runs after insertTrackedIfAbsent, so the link always has a tracked row to land
                // on.
                queries.updateFolderLink(folderId.value, relativePath, documentId.value)
                // Record the alias source in the same transaction as the link.
                alias?.let { source ->
                    database.sourceQueries.insertSource(
                        source.id.value,
                        source.brainId.value,
                        source.documentId.value,
                        source.sourceType.name,
                        source.originalUri,
                        source.displayName,
                        source.addedAt,
                    )
                }
                // The transaction's result is the revive outcome, which is also what linkPath logs
                // and returns.
                reviveInTransaction(documentId, now)
            }
        }
        logger.info(
            "auto_sync_path_linked",
            "documentId" to documentId.value,
            "folderId" to folderId.value,
            "revived" to revived,
        )
        return revived
    }

    /**
     * Each row becomes an IgnoredPath of path, content hash and deletion time.
     */
    override suspend fun listIgnored(folderId: AutoSyncFolderId): List<IgnoredPath> = read {
        queries.selectIgnoredForFolder(folderId.value).executeAsList().map {
            IgnoredPath(it.relative_path, it.sha256, it.deleted_at)
        }
    }

    /**
     * Removes the ignore entry for this exact folder and path.
     */
    override suspend fun forgetIgnored(folderId: AutoSyncFolderId, relativePath: String) {
        write {
            queries.deleteIgnored(folderId.value, relativePath)
        }
    }

    /**
     * Must run inside a transaction opened by its caller; both revive and linkPath call it that
     * way, so the read and the update see the same state.
     */
    private fun reviveInTransaction(documentId: DocumentId, now: Instant): Boolean {
        val before = documents.selectDocumentById(documentId.value).executeAsOneOrNull()?.status
        // Only MISSING_AT_SOURCE is revived; READY, other statuses and unknown documents return
        // false with no write.
        if (before != "MISSING_AT_SOURCE") return false
        documents.updateDocumentReadyFromMissing(now, documentId.value)
        return true
    }

    /**
     * A last_status that matches no FolderStatus name becomes NEVER_SCANNED instead of failing the
     * read.
     */
    private fun Auto_sync_folder.toDomain(): AutoSyncFolder = AutoSyncFolder(
        id = AutoSyncFolderId(id),
        brainId = BrainId(brain_id),
        rootPath = root_path,
        enabled = enabled,
        createdAt = created_at,
        lastScanAt = last_scan_at,
        lastStatus = FolderStatus.entries.find { it.name == last_status } ?: FolderStatus.NEVER_SCANNED,
    )

    /**
     * Inverse of toChoice below, so a choice written by setChoice reads back unchanged through
     * observePins or the candidate and link lists.
     */
    private fun AutoSyncChoice.toColumn(): Boolean? = when (this) {
        AutoSyncChoice.Follows -> null
        AutoSyncChoice.On -> true
        AutoSyncChoice.Off -> false
    }

    /**
     * Exposes the private extension mappers inside the module, such as to TrackedRowMapFlow, which
     * receives this repository.
     */
    internal fun toDomain(row: Auto_sync_folder): AutoSyncFolder = row.toDomain()

    internal fun toChoice(enabled: Boolean?): AutoSyncChoice = enabled.toChoice()

    private fun Boolean?.toChoice(): AutoSyncChoice = when (this) {
        null -> AutoSyncChoice.Follows
        true -> AutoSyncChoice.On
        false -> AutoSyncChoice.Off
    }

    /**
     * Reads take no write lock; only the dispatcher switch and exception translation apply.
     */
    private suspend fun <T> read(block: () -> T): T = withContext(ioDispatcher) { translating(block) }
    /**
     * The write lock is taken before the dispatcher switch, so writers wait their turn without
     * holding an IO thread.
     */
    private suspend fun <T> write(block: () -> T): T =
        writeLock.withWriteLock { withContext(ioDispatcher) { block() } }

    /**
     * DocumentException and CancellationException are rethrown as they are. Errors already mapped
     * keep their code, and coroutine cancellation still propagates.
     */
    private fun <T> translating(block: () -> T): T = try {
        block()
    } catch (error: DocumentException) {
        throw error
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Any other exception, such as an SQL error or a bad enum name, becomes DatabaseFailure
        // with the original kept as the cause.
        throw DocumentException(DocumentError.DatabaseFailure, error)
    }
}
