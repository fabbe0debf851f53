package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.ids.DocumentId

/**
 * The pipeline stages a source document moves through, from selection to ready.
 */
public sealed interface ImportStage {
    public data object Queued : ImportStage

    public data object Fetching : ImportStage

    public data object Copying : ImportStage

    public data object Extracting : ImportStage

    public data object Chunking : ImportStage

    public data object Embedding : ImportStage

    public data object Indexing : ImportStage

    public data object Ready : ImportStage

    /**
     * Failed and Linked are data classes because they carry a payload, so compare them by value
     * with == rather than by identity.
     */
    public data class Failed(public val error: DocumentError) : ImportStage

    /** The source resolves to an already existing document. */
    public data class Linked(public val existingDocumentId: DocumentId) : ImportStage
}
