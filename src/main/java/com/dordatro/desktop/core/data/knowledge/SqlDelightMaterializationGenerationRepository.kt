/*
 * Builds a readiness snapshot covering every combination of requested document versions and
 * capabilities. On the I/O dispatcher, it loads stored rows for the versions and keeps those whose
 * capability key was requested. It indexes them by raw version value and capability key, then
 * fills the snapshot in request order.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.knowledge.revision.GenerationStamp
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.knowledge.revision.MaterializationGenerationRepository
import com.dordatro.desktop.core.knowledge.revision.MaterializationSnapshot
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Reads the readiness stamps stored in `materialization_generation` for the
 * requested document versions and capabilities.
 */
class SqlDelightMaterializationGenerationRepository(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : MaterializationGenerationRepository {

    override suspend fun snapshot(
        versionIds: Collection<DocumentVersionId>,
        capabilities: Collection<MaterializationCapability>,
    ): MaterializationSnapshot = withContext(ioDispatcher) {
        val wantedCapabilities = capabilities.map { it.key }.toHashSet()
        // With no versions the query is skipped, and the snapshot ends up empty.
        val rows = if (versionIds.isEmpty()) {
            emptyList()
        } else {
            database.materializationGenerationQueries
                .selectGenerationsForVersions(versionIds.map { it.value })
                .executeAsList()
                .filter { it.capability in wantedCapabilities }
        }
        // Keys use the raw column values; if rows share a key, associate keeps the last one.
        val byKey = rows.associate { row ->
            (row.document_version_id to row.capability) to
                GenerationStamp(generation = row.generation, ready = row.ready)
        }

        // Every requested pair gets an entry; a pair without a stored row maps to null.
        val entries = LinkedHashMap<Pair<DocumentVersionId, MaterializationCapability>, GenerationStamp?>()
        for (versionId in versionIds) {
            for (capability in capabilities) {
                val key = versionId to capability
                // Example: two versions and three capabilities give six entries, version-major;
                // repeated requested pairs collapse into one entry.
                entries[key] = byKey[versionId.value to capability.key]
            }
        }
        MaterializationSnapshot(stamps = entries)
    }

}
