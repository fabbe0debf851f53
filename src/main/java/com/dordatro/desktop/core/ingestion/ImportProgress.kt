package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.ids.DocumentId

/**
 * One progress update for a single file in a batch.
 */
data class ImportProgress(
    val displayName: String,
    val documentId: DocumentId?,
    val stage: ImportStage,
)
