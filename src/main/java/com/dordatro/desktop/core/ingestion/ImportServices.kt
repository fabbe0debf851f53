package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.data.knowledge.SourceRepository

/**
 * Collaborators threaded through the importer's helpers.
 */
class ImportServices(
    val repository: DocumentRepository,
    val persistence: ImportPersistencePort,
    val fileStore: ImportedFileStore,
    val sources: SourceRepository,
)
