package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.SourceId
import com.dordatro.desktop.core.domain.ids.VersionId
import com.dordatro.desktop.core.domain.knowledge.Source
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.IngestionConfig
import java.nio.file.Path
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Adds a new version to an existing document rather than importing a fresh
 * document.
 */
class ReplaceDocumentVersionUseCase(
    internal val services: ImportServices,
    internal val materializer: VersionMaterializer,
    internal val indexers: DocumentIndexers,
    internal val ioDispatcher: CoroutineDispatcher,
    private val clock: Clock,
    internal val logger: Logger,
    internal val ingestion: IngestionConfig = IngestionConfig(),
) {

    /** Replaces the document's content with a file, compared byte-wise. */
    fun replace(
        documentId: DocumentId,
        newFile: Path,
    ): Flow<ImportProgress> = replace(documentId, ImportSource.file(newFile))

    /** Appends a new version built from [source] to the document. */
    fun replace(
        documentId: DocumentId,
        source: ImportSource,
        compareBy: VersionCompare = VersionCompare.BYTES,
    ): Flow<ImportProgress> = channelFlow {
        val document = services.persistence.getDocument(documentId)
        // A missing document ends the flow with an Error event, not an exception.
        if (document == null) {
            send(
                ImportProgress.Error(
                    "error_document_not_found",
                    Pair("documentId", documentId.value),
                ),
            ); return@channelFlow
        }

        val version = materializer.materialize(document, source, compareBy, ingestion)
        // Null means the materializer found no change for compareBy; nothing has been stored yet.
        if (version == null) {
            send(ImportProgress.Unchanged(documentId)); return@channelFlow
        }
        val versionId = version.versionId
        val newFile = version.file
        val relativePath = version.relativePath

        try {
            withContext(ioDispatcher) {
                services.fileStore.copyIntoStore(newFile, relativePath)
            }
            // The row is written only after the files are in the store. If either step throws,
            // that version's files are deleted and the exception is rethrown, failing the flow.
            services.persistence.insertVersion(document, versionId, sourceRow(document, source))
        } catch (e: Exception) {
            // Roll back the files of the unfinished version.
            withContext(ioDispatcher) {
                services.fileStore.deleteVersionFiles(documentId, versionId)
            }
            throw e
        }

        val currentVersionId = document.currentVersionId
        // With TEXT the comparison reads canonical text from persistence, so it can only run after
        // the version has been inserted; a match is then undone rather than never written.
        if (compareBy == VersionCompare.TEXT && currentVersionId != null && sameTextAs(currentVersionId, versionId)) {
            // Discard failures are only logged, so Unchanged is still reported.
            discard(documentId, versionId)
            send(ImportProgress.Unchanged(documentId)); return@channelFlow
        }

        // Indexer progress is forwarded as it arrives; Done is sent only after indexing completes.
        indexers.index(documentId, versionId).collect { send(it) }
        send(ImportProgress.Done(documentId))
    }

    /** True when both versions have the same, non-null canonical text. */
    private suspend fun sameTextAs(currentVersionId: VersionId, newVersionId: VersionId): Boolean {
        val current = services.persistence.getCanonicalText(currentVersionId)
        val fresh = services.persistence.getCanonicalText(newVersionId)
        // A null current text never counts as equal, so a version without canonical text is always
        // kept and indexed.
        return current != null && current == fresh
    }

    /**
     * Removes a version from all indexes, the database and the file store.
     * Failures are logged, not rethrown.
     */
    private suspend fun discard(documentId: DocumentId, versionId: VersionId) {
        try {
            // Steps run in order and the first failure skips the rest, leaving the database row
            // and files in place.
            indexers.fts.removeVersion(versionId)
            indexers.unitFts.removeVersion(versionId)
            indexers.embedding.removeVersion(versionId)
            services.persistence.discardVersion(versionId)
            withContext(ioDispatcher) {
                services.fileStore.deleteVersionFiles(documentId, versionId)
            }
        } catch (e: Exception) {
            logger.error("document_version_discard_failed", e, "documentId" to documentId.value)
        }
    }

    /**
     * Builds the new source's row. Carries the document's brain; `displayName`
     * falls back to the document's name when the source's is blank.
     */
    internal fun sourceRow(document: Document, source: ImportSource) = Source(
        id = SourceId.random(),
        brainId = document.brainId,
        documentId = document.id,
        sourceType = source.sourceType,
        originalUri = source.originalUri,
        displayName = source.displayName.ifBlank { document.displayName },
        importedAtUtc = clock.instant(),
    )

}
