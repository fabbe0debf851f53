package com.dordatro.desktop.core.ingestion.structure

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/** Identity handed to [StructureBuilder]. */
data class StructureIdentity(
    val brainId: BrainId,
    val documentId: DocumentId,
    val versionId: DocumentVersionId,
)
