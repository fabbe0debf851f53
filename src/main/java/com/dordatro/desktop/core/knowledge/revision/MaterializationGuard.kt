package com.dordatro.desktop.core.knowledge.revision

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Snapshot, read, verify — bounded. A run that cannot settle throws
 * [MaterializationChangedException]. Pure orchestration: the stamps come from the repository.
 */
class MaterializationGuard(private val repository: MaterializationGenerationRepository) {

    suspend fun snapshot(
        versionIds: Collection<DocumentVersionId>,
        capabilities: Collection<MaterializationCapability>,
    ): MaterializationSnapshot = repository.snapshot(versionIds, capabilities)

    suspend fun verify(snapshot: MaterializationSnapshot): Boolean {
        // Queries by the versions and capabilities taken from the stamp keys, not the ones
        // originally requested.
        val now = repository.snapshot(snapshot.versionIds, snapshot.capabilities)
        // `ready` participates in the comparison, so a stamp turning ready counts as a change.
        return snapshot.allReady && now.stamps == snapshot.stamps
    }

    /**
     * Runs [read] between a snapshot taken before it and a verification after it, up to
     * [ATTEMPTS] times. Returns the first result whose stamps were all ready and unchanged.
     */
    suspend fun <T> guarded(
        versionIds: Collection<DocumentVersionId>,
        capabilities: Collection<MaterializationCapability>,
        read: suspend () -> T,
    ): T {
        repeat(ATTEMPTS) {
            // The snapshot is taken before the read so that a change made during the read shows up
            // in verify.
            val pre = snapshot(versionIds, capabilities)
            val result = read()
            // A pair that never becomes ready fails both attempts, so the read ends in the
            // exception.
            if (verify(pre)) return result
        }
        throw MaterializationChangedException(versionIds.toSet())
    }

    private companion object {
        const val ATTEMPTS = 2
    }
}
