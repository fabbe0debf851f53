package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.VersionStructure
import com.dordatro.desktop.core.ingestion.structure.StructureBuilder
import com.dordatro.desktop.core.ingestion.structure.StructureIdentity

/** Builds the version structure of the downloaded [CanonicalDocument] for the given brain,
 *  document and version ids. */
internal suspend fun downloadAndPersistStructure(
    canonical: CanonicalDocument,
    brainId: BrainId,
    documentId: String,
    versionId: String,
): VersionStructure =
    StructureBuilder.build(
        canonical,
        StructureIdentity(
            brainId = brainId,
            documentId = DocumentId(documentId),
            versionId = DocumentVersionId(versionId),
        ),
    )
