package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.VersionStructure
import com.dordatro.desktop.core.ingestion.structure.StructureBuilder
import com.dordatro.desktop.core.ingestion.structure.StructureIdentity
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1

/** Builds the version structure of the staged [CanonicalDocument], taking the brain id from the
 *  document metadata. */
internal suspend fun stageSnapshotDocumentUnsafeStructure(
    canonical: CanonicalDocument,
    metadata: DocumentResourceV1,
    documentId: String,
    versionId: String,
): VersionStructure =
    StructureBuilder.build(
        canonical,
        StructureIdentity(
            brainId = BrainId(metadata.brainId),
            documentId = DocumentId(documentId),
            versionId = DocumentVersionId(versionId),
        ),
    )
