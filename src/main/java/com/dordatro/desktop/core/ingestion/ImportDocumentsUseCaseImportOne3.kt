package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.SourceType
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext

/**
 * Copies one source into the managed store and records it. A byte-identical file is linked as an alias
 * under the same brain instead of stored twice; everything else ingests normally.
 */
private suspend fun ImportDocumentsUseCase.importOne(
    scope: ProducerScope<ImportProgress>,
    document: Document,
    importSource: ImportSource,
    sourcePath: Path,
    brainId: String,
) {
    scope.send(ImportProgress(document.displayName, document.id, ImportStage.Copying))
    // A fresh id per attempt; the stored path is derived from it.
    val versionId = DocumentVersionId.random()
    val relativePath = services.fileStore.sourceRelativePath(document.id, versionId, document.originalExtension)
    // The disk file's own mtime, read before copying. Only a FILE source keeps its original mtime.
    val modifiedAt = if (importSource.sourceType == SourceType.FILE) originalModifiedAt(sourcePath) else null
    withContext(ioDispatcher) { services.fileStore.copyIntoStore(sourcePath, relativePath) }
    // Hashes the stored copy rather than the source, so the hash describes the bytes kept.
    val hash = withContext(ioDispatcher) { services.fileStore.sha256(relativePath) }
    // The lookup is per brain, so identical bytes in another brain ingest separately.
    val duplicate = services.repository.findReadyOrMissingByHash(brainId, hash)
    if (duplicate == null) {
        finishImport(scope, document, relativePath, hash, versionId)
        // Keyed by the same versionId that named the stored path.
        modifiedAt?.let { services.persistence.recordOriginalModifiedAt(versionId, it) }
        services.sources.addSource(sourceRow(document, importSource))
    } else {
        linkAsAlias(scope, document, duplicate.id, importSource)
        // A byte-identical match with a Missing document restores that document.
        if (duplicate.status == DocumentStatus.MissingAtSource) services.persistence.reviveMissing(duplicate.id)
    }
}
