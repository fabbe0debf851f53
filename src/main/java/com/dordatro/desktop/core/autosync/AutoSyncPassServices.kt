package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.data.autosync.AutoSyncRepository
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.knowledge.SourceRepository
import com.dordatro.desktop.core.ingestion.DeleteDocumentUseCase
import com.dordatro.desktop.core.ingestion.ImportDocumentsUseCase
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.ingestion.web.WebPageFetcher

// The service bundle one sync pass runs against. `queueImportFollowUps` runs after
// a pass has changed something and does nothing by default.
public class AutoSyncPassServices(
    public val repository: AutoSyncRepository,
    public val documents: DocumentRepository,
    public val sources: SourceRepository,
    public val importDocuments: ImportDocumentsUseCase,
    public val deleteDocument: DeleteDocumentUseCase,
    public val webFetcher: WebPageFetcher,
    public val rawStore: ImportedFileStore,
    public val scanner: FolderScanner,
    public val ensureEmbeddingsReviveMarker: suspend () -> Unit,
    public val queueImportFollowUps: suspend () -> Unit = {},
)
