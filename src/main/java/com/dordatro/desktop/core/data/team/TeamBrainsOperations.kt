/*
 * Declares the suspending commands on team brains; most take a TeamBrainSummary of the kind list
 * returns, while create takes only a name and returns the new BrainId. Implementers must supply
 * every command except accessList, which defaults to an empty list.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainAccessEntry
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary

/** Team Brain command port. */
interface TeamBrainsOperations {
    suspend fun list(): List<TeamBrainSummary>
    suspend fun create(name: String): BrainId
    suspend fun archive(brain: TeamBrainSummary)
    suspend fun restore(brain: TeamBrainSummary)
    suspend fun delete(brain: TeamBrainSummary)
    /**
     * Callers may omit expectedAccessVersion, which then defaults to null.
     */
    suspend fun grant(
        brain: TeamBrainSummary,
        memberId: String,
        role: TeamBrainRole?,
        expectedAccessVersion: Long? = null,
    )
    suspend fun accessList(brain: TeamBrainSummary): List<TeamBrainAccessEntry> = emptyList()
    suspend fun reconcile()
    suspend fun retryStuckProvisioning(): TeamProviderRedrive
}
