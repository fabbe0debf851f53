package com.dordatro.desktop.core.knowledge.revision

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Stamps per `(version, capability)` pair, plus the versions and capabilities they cover.
 * Equality compares the full map.
 */
data class MaterializationSnapshot(
    val stamps: Map<Pair<DocumentVersionId, MaterializationCapability>, GenerationStamp?>,
) {
    /**
     * Built from the stamp keys, so a requested version with no stamps is absent here.
     */
    val versionIds: Set<DocumentVersionId> get() = stamps.keys.mapTo(LinkedHashSet()) { it.first }
    val capabilities: Set<MaterializationCapability> get() = stamps.keys.mapTo(LinkedHashSet()) { it.second }
    /**
     * This is true for an empty map, so an empty snapshot passes whenever the re-read is also
     * empty.
     */
    val allReady: Boolean get() = stamps.values.all { it?.ready == true }
}
