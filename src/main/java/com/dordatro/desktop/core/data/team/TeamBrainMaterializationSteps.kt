package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainListing
import com.dordatro.desktop.core.domain.team.TeamBrainSummary

/**
 * Per-Brain steps the orchestration depends on.
 */
interface TeamBrainMaterializationSteps {
    /**
     * The default builds the listing from [listBrains] alone, with no second component.
     */
    suspend fun listing(): TeamBrainListing =
        TeamBrainListing(listBrains(), null)

    /**
     * The default listing() is built from this list alone, so an implementation that overrides
     * only this method gets a listing whose second component is null.
     */
    suspend fun listBrains(): List<TeamBrainSummary>

    /** Retires brains revoked in [listing]; the default retires nothing. */
    suspend fun retireRevoked(listing: TeamBrainListing): List<RetiredTeamBrain> = emptyList()

    /**
     * This is not suspending, unlike the other key checks, so it cannot await remote work.
     */
    fun brainKeyInstalled(brainId: BrainId): Boolean
    /** The local install's epoch for [brainId]; unknown by default. */
    fun localBrainKeyEpoch(brainId: BrainId): Long? = null
    /**
     * Pull a newer current content-key generation for a brain already installed locally. The
     * default installs nothing and reports `false`.
     */
    suspend fun installNewerBrainKey(brainId: BrainId, expectedEpoch: Long, localEpoch: Long): Boolean = false
    suspend fun installCurrentBrainKey(brainId: BrainId)
    suspend fun deliverPendingBrainKey(brainId: BrainId)
    suspend fun localBrainExists(brainId: BrainId): Boolean

    /**
     * Whether [brainId] is known to have been deleted. The default reports `false`.
     */
    suspend fun brainDeletedInSync(brainId: BrainId): Boolean = false
    /**
     * Record [version] as the access version for [brainId]. No-op default.
     */
    suspend fun recordAccessVersion(brainId: BrainId, version: Long) = Unit

    /**
     * The name may be null, so implementations must handle materializing a brain without one.
     */
    suspend fun materializeLocalBrain(brainId: BrainId, name: String?)
}
