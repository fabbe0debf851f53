package com.dordatro.desktop.core.ingestion

/**
 * The SHA-256 digest is computed by the file store from relativePath.
 */
private suspend fun ReplaceDocumentVersionUseCase.sha(relativePath: String): String =
    services.fileStore.sha256(relativePath)
