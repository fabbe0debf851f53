/*
 * Records materialization generations for a capability, scoped either to one document version or
 * to a whole brain. Every method hands its arguments to a generated query, with the capability
 * passed by its key string. The brain variants pass the brain id last, after the key and flag,
 * while the version variants pass the version id first. Callers decide whether a bump also marks
 * current rows ready.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.database.workspace.MaterializationGenerationQueries
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

/** Writes the materialization generation of a capability per version or brain. */
class MaterializationGenerationWriter(private val database: WorkspaceDatabase) {
    /**
     * A getter, so the query object is read from the database on every call instead of being
     * stored.
     */
    private val queries: MaterializationGenerationQueries get() = database.materializationGenerationQueries
    fun bump(versionId: DocumentVersionId, capability: MaterializationCapability, markCurrentRowsReady: Boolean) =
        queries.bumpGeneration(versionId.value, capability.key, markCurrentRowsReady)
    fun markReady(versionId: DocumentVersionId, capability: MaterializationCapability) =
        queries.markGenerationReady(versionId.value, capability.key)

    /** Brain-scoped variants of [bump] and [markReady]. */
    fun bumpBrain(brainId: BrainId, capability: MaterializationCapability, markCurrentRowsReady: Boolean) =
        queries.bumpGenerationForBrain(capability.key, markCurrentRowsReady, brainId.value)
    fun markBrainReady(brainId: BrainId, capability: MaterializationCapability) =
        queries.markGenerationReadyForBrain(capability.key, brainId.value)
}
