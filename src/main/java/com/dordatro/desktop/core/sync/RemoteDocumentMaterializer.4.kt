package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class RemoteDocumentMaterializer(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val fileStore: ImportedFileStore,
    private val tempDir: Path,
) {

    internal suspend fun promoteSnapshotSource(stage: SnapshotDocumentStage): Boolean = withContext(ioDispatcher) {
        val destinationExisted = fileStore.exists(stage.importedRelativePath)
        if (!destinationExisted) {
            fileStore.copyIntoStore(stage.stagedSource, stage.importedRelativePath)
        } else {
            require(fileStore.sha256(stage.importedRelativePath) == stage.version.contentSha256) {
                "existing managed snapshot source has different content"
            }
        }
        // Returns true only when this call copied the file, so the caller knows the destination is
        // its own to roll back. An existing file with a different hash throws instead.
        !destinationExisted
    }

    /**
     * NonCancellable lets rollback finish even when the caller has been cancelled.
     */
    internal suspend fun rollbackSnapshotSource(stage: SnapshotDocumentStage): Boolean = withContext(NonCancellable + ioDispatcher) {
        deleteSnapshotDestination(stage.importedRelativePath)
    }

    internal suspend fun completeSnapshotPromotion(batchId: String): Result<Boolean> = withContext(NonCancellable + ioDispatcher) {
        runCatching { Files.deleteIfExists(promotionJournalDirectory().resolve("$batchId.journal")) }
        // This fails while other batches' journals remain in the directory. Its outcome, not the
        // journal file's, is the returned Result.
        runCatching { Files.deleteIfExists(promotionJournalDirectory()) }
    }

    internal suspend fun cleanSnapshotStage(stage: SnapshotDocumentStage) {
        withContext(NonCancellable + ioDispatcher) {
            Files.deleteIfExists(stage.stagedSource)
        }
    }

    private fun promotionJournalDirectory(): Path = tempDir.resolve("snapshot-promotion-journal")

    // Journal line format: documentId|versionId|base64url(relativePath)
    private fun encodeJournalEntry(entry: PromotionJournalEntry): String {
        // Base64url keeps any '|' in the path from splitting the line into extra fields.
        val encodedPath = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(entry.relativePath.encodeToByteArray())
        return "${entry.documentId.value}|${entry.versionId.value}|$encodedPath"
    }

    private fun decodeJournalEntry(line: String): PromotionJournalEntry {
        val fields = line.split('|')
        require(fields.size == 3) { "invalid snapshot promotion journal" }
        val documentId = DocumentId(fields[0])
        val versionId = DocumentVersionId(fields[1])
        val relativePath = Base64.getUrlDecoder().decode(fields[2]).decodeToString()
        // Rejects paths that do not start with this entry's document and version folder.
        require(relativePath.startsWith("documents/${documentId.value}/${versionId.value}/")) {
            "invalid snapshot promotion destination"
        }
        // Resolved only to validate the destination against the store.
        fileStore.resolve(relativePath)
        return PromotionJournalEntry(documentId, versionId, relativePath)
    }

    private fun deleteSnapshotDestination(relativePath: String): Boolean {
        return try {
            val target = fileStore.resolve(relativePath)
            Files.deleteIfExists(target)
            // Removes the enclosing directories only once they are empty. A non-empty one makes
            // deleteIfExists throw, and runCatching ignores it.
            runCatching { Files.deleteIfExists(target.parent) }
            runCatching { Files.deleteIfExists(target.parent.parent) }
            true
        } catch (_: Exception) {
            false
        }
    }

    private val queries: WorkspaceSyncQueries
        get() = database.workspaceSyncQueries
}
