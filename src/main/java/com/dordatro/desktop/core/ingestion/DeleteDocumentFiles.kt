package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.Document

/** Deletes the imported files stored for [document]. */
internal fun ImportDocumentsUseCase.deleteDocumentFilesOf(document: Document): Boolean =
    services.fileStore.deleteDocumentFiles(document.id)
