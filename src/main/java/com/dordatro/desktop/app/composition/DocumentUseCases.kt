/*
 * Bundles the five document ingestion use cases into one holder, so composition code can pass them
 * as a single value; it adds no behavior and needs no call order.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ingestion.DeleteDocumentUseCase
import com.dordatro.desktop.core.ingestion.ImportDocumentsUseCase
import com.dordatro.desktop.core.ingestion.ReplaceDocumentVersionUseCase
import com.dordatro.desktop.core.ingestion.RetryImportUseCase
import com.dordatro.desktop.core.ingestion.web.ImportWebPageUseCase

/**
 * Every property is a public val set only in the constructor, so callers can reach each use case
 * but cannot swap it afterward.
 */
class DocumentUseCases(
        val importDocuments: ImportDocumentsUseCase,
        val retryImport: RetryImportUseCase,
        val deleteDocument: DeleteDocumentUseCase,
        val replaceVersion: ReplaceDocumentVersionUseCase,
        val importWebPage: ImportWebPageUseCase,
)
