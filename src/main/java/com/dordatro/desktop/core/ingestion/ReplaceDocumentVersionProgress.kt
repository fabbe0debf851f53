package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.SourceType
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext

/** Body of the progress flow built by [ReplaceDocumentVersionUseCase.replace]. */
internal suspend fun ProducerScope<ImportProgress>.replaceDocumentVersionProgress(
    useCase: ReplaceDocumentVersionUseCase,
    source: ImportSource,
    documentId: DocumentId,
    compareBy: VersionCompare,
) {
    val newFile = source.path
    val document = useCase.services.repository.getDocument(documentId)
    // The source's name is the fallback when the document does not exist, so the rejection still
    // carries a label.
    val displayName = document?.displayName ?: source.displayName
    val currentVersionId = document?.latestVersionId
    // Only a Ready or MissingAtSource document with a current version can be replaced.
    if (document == null || currentVersionId == null ||
        (document.status != DocumentStatus.Ready && document.status != DocumentStatus.MissingAtSource)
    ) {
        send(ImportProgress(displayName, documentId, ImportStage.Failed(DocumentError.VersionReplaceRejected)))
        return
    }
    val sizeBytes = withContext(useCase.ioDispatcher) { fileSizeOf(newFile) }
    // An unknown size (null) is not rejected; the copy proceeds.
    if (sizeBytes != null && sizeBytes > useCase.ingestion.maxFileBytes) {
        // Reject oversized files before copying.
        useCase.logger.warn(
            "document_version_replace_rejected",
            "documentId" to documentId,
            "code" to DocumentError.FileTooLarge.code,
        )
        send(ImportProgress(displayName, documentId, ImportStage.Failed(DocumentError.FileTooLarge)))
        return
    }
    // Read from the snapshot loaded above; it decides whether an unchanged replacement revives the
    // document.
    val wasMissing = document.status == DocumentStatus.MissingAtSource

    send(ImportProgress(displayName, documentId, ImportStage.Queued))
    // A fresh version id gives the copy its own relative path, so the current version's file is
    // not overwritten before commit.
    val versionId = DocumentVersionId.random()
    val relativePath = useCase.services.fileStore
        .sourceRelativePath(documentId, versionId, document.originalExtension)

    // Flipped right after markReadyVerified so the resource-limit handler leaves a committed
    // version in place; failures after that point, such as recording the modification time or
    // adding the source row, then skip the rollback.
    var committed = false
    try {
        send(ImportProgress(displayName, documentId, ImportStage.Copying))
        // Only file sources have an original modification time to record.
        val modifiedAt = if (source.sourceType == SourceType.FILE) originalModifiedAt(newFile) else null
        withContext(useCase.ioDispatcher) { copySource(useCase, newFile, relativePath) }
        val sha256 = withContext(useCase.ioDispatcher) { hashOf(useCase, relativePath) }

        // Compare the copied bytes with the current version; rebuild only if they differ.
        val current = useCase.services.persistence.getVersion(currentVersionId)
        // A missing version row counts as changed, so the new copy is materialized rather than
        // compared.
        if (current == null || current.contentSha256 != sha256) {
            useCase.materializer.materialize(
                document = document, relativePath = relativePath, sha256 = sha256,
                versionId = versionId, onStage = materializeProgress(this, displayName, documentId),
            )
        } else {
            // Byte-identical: drop the new version, revive a missing document and
            // report the document as unchanged.
            withContext(NonCancellable + useCase.ioDispatcher) {
                // Runs under NonCancellable so the copied file and version row are discarded even
                // if the collector cancels at this point.
                discardNewVersion(useCase, documentId, versionId)
            }
            if (wasMissing) {
                useCase.services.persistence.reviveMissing(documentId)
            }
            useCase.logger.info("document_version_unchanged", "documentId" to documentId)
            send(ImportProgress(displayName, documentId, ImportStage.Linked(existingDocumentId = documentId)))
            return
        }

        // Text compare: if the extracted text is unchanged, discard the new version
        // and report the document as unchanged.
        if (compareBy == VersionCompare.TEXT && useCase.sameTextAs(currentVersionId, versionId)) {
            withContext(NonCancellable) {
                discardTextVersion(useCase, documentId, versionId)
            }
            if (wasMissing) {
                useCase.services.persistence.reviveMissing(documentId)
            }
            useCase.logger.info("document_version_unchanged", "documentId" to documentId, "by" to "text")
            send(ImportProgress(displayName, documentId, ImportStage.Linked(existingDocumentId = documentId)))
            return
        }

        // Commit the new version as current and ready.
        useCase.services.persistence.markReadyVerified(documentId, versionId, useCase.indexers.embeddingModelId)
        committed = true
        // Recorded only after the commit.
        if (modifiedAt != null) useCase.services.persistence.recordOriginalModifiedAt(versionId, modifiedAt)
        useCase.services.sources.addSource(useCase.sourceRow(document, source))
        useCase.logger.info("document_version_replaced", "documentId" to documentId)
        send(ImportProgress(displayName, documentId, ImportStage.Ready))
    } catch (e: CancellationException) {
        // Remove the partially written version, then rethrow.
        if (!committed) withContext(NonCancellable) { rollbackVersion(useCase, documentId, versionId) }
        // Rethrown so cancellation reaches the producer and the flow ends as cancelled, not with a
        // Failed stage.
        throw e
    } catch (e: Exception) {
        // Any exception that is not a DocumentException is reported as DatabaseFailure.
        val error = (e as? DocumentException)?.error ?: DocumentError.DatabaseFailure
        if (!committed) withContext(NonCancellable) { rollbackAfterFailure(useCase, documentId, versionId) }
        useCase.logger.warn("document_version_replace_failed", "documentId" to documentId, "code" to error.code)
        send(ImportProgress(displayName, documentId, ImportStage.Failed(error)))
    } catch (e: VirtualMachineError) {
        // Only resource exhaustion is reported; other VM errors propagate.
        if (!isOutOfResources(e)) throw e
        val error = DocumentError.ResourceLimitExceeded
        // No rollback once the new version is committed.
        if (!committed) withContext(NonCancellable) { rollbackAfterResourceLimit(useCase, documentId, versionId) }
        useCase.logger.warn(
            "document_version_replace_failed",
            "documentId" to documentId, "code" to error.code, "kind" to e.kind(),
        )
        send(ImportProgress(displayName, documentId, ImportStage.Failed(error)))
    }
}

/** Copies the replacement file into the store at [relativePath]. */
private fun copySource(useCase: ReplaceDocumentVersionUseCase, newFile: Path, relativePath: String) {
    useCase.services.fileStore.copyIntoStore(newFile, relativePath)
}

/** Reports the materializer's stages for [documentId] as progress of this flow. */
private fun materializeProgress(
    scope: ProducerScope<ImportProgress>,
    displayName: String,
    documentId: DocumentId,
): suspend (ImportStage) -> Unit = { stage -> sendStage(scope, displayName, documentId, stage) }

/** Drops a version whose materialization ran out of resources. */
private suspend fun rollbackAfterResourceLimit(
    useCase: ReplaceDocumentVersionUseCase,
    documentId: DocumentId,
    versionId: DocumentVersionId,
) {
    useCase.discard(documentId, versionId)
}

/** The file's own modification time, or null when it can't be read. */
internal fun originalModifiedAt(file: Path): Instant? =
    runCatching { Files.getLastModifiedTime(file).toInstant() }.getOrNull()
