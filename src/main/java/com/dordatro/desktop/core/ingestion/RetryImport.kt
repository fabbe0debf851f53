package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.Document

import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope

/**
 * Retries a failed document: computes the checksum of its stored copy and runs [finishImport]
 * again for the same document.
 */
internal suspend fun ImportDocumentsUseCase.retryImport(
    scope: ProducerScope<ImportProgress>,
    document: Document,
    relativePath: String,
) {
    // Hashing reads the stored copy at relativePath, so it runs on ioDispatcher instead of the
    // caller's dispatcher.
    val sha256 = withContext(ioDispatcher) { services.fileStore.sha256(relativePath) }
    finishImport(
        scope,
        document,
        relativePath,
        sha256,
    )
}
