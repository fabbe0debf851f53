/*
 * Delegates SHA-256 hashing of a relative path to the use case's file store.
 */
package com.dordatro.desktop.core.ingestion

internal suspend fun hashOf(useCase: ReplaceDocumentVersionUseCase, relativePath: String): String =
    useCase.services.fileStore.sha256(relativePath)
