package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.ingestion.ImportProgress
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/**
 * Function-type dependencies for the documents feature.
 */
class DocumentOperations(
    val pickDocuments: suspend () -> List<Path>,
    val pickFolder: suspend () -> Path?,
    val importPaths: (BrainId, List<Path>) -> Flow<ImportProgress>,
    val retryImport: (DocumentId) -> Flow<ImportProgress>,
    val deleteDocument: suspend (DocumentId) -> Unit,
    val importWebPage: (BrainId, String) -> Flow<ImportProgress>,
    val setAutoSync: suspend (DocumentId, AutoSyncChoice) -> Unit = { _, _ -> },
)
