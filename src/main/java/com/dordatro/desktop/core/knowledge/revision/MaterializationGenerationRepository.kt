package com.dordatro.desktop.core.knowledge.revision

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Reads the generation stamps for the requested versions and capabilities.
 */
interface MaterializationGenerationRepository {
    /**
     * The guard calls this before and after each read and compares results by equality.
     */
    suspend fun snapshot(
        versionIds: Collection<DocumentVersionId>,
        capabilities: Collection<MaterializationCapability>,
    ): MaterializationSnapshot
}
