package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.SourceId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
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
        replaceDocumentVersionProgress(this@ReplaceDocumentVersionUseCase, source, documentId, compareBy)
    }

    /** True when both versions have the same, non-null canonical text. */
    internal suspend fun sameTextAs(currentVersionId: DocumentVersionId, newVersionId: DocumentVersionId): Boolean {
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
    internal suspend fun discard(documentId: DocumentId, versionId: DocumentVersionId) {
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
        addedAt = clock.instant(),
    )

}
