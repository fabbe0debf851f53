/*
 * Declares the suspending calls the desktop client makes for team Brains, and each call takes a
 * TeamControlToken. List, create, lifecycle and role changes, and the Brain and directory key
 * calls have no body, so every implementation must supply them. The access-list, historical-peer,
 * screened, screen-directory, screen-recovery and break-glass calls default to throwing
 * UnsupportedOperationException, so an implementation overrides only the ones it supports. listing
 * is built on list. commitDirectoryKey takes back the task that pendingDirectoryKeyTask returned,
 * together with its wraps.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainAccessEntry
import com.dordatro.desktop.core.domain.team.TeamBrainListing
import com.dordatro.desktop.core.domain.team.TeamBrainMutation
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary

interface TeamBrainEndpoint {
    suspend fun list(controlToken: TeamControlToken): List<TeamBrainSummary>

    /** Summaries from [list], without any additional status. */
    suspend fun listing(controlToken: TeamControlToken): TeamBrainListing =
        TeamBrainListing(list(controlToken), null)

    /**
     * Callers must expect UnsupportedOperationException from this and every other default that
     * throws, unless the implementation overrides it.
     */
    suspend fun accessList(controlToken: TeamControlToken, brainId: BrainId): List<TeamBrainAccessEntry> =
        throw UnsupportedOperationException("Team Brain access list unavailable")

    suspend fun create(controlToken: TeamControlToken, requestId: String): TeamBrainMutation

    /**
     * Unlike create, which takes only a requestId, this variant takes the brainId from the caller
     * and a recovery recipient commitment.
     */
    suspend fun createScreened(
        controlToken: TeamControlToken, requestId: String, brainId: BrainId,
        commitment: ScreenRecoveryPublicRecipient,
    ): ScreenedBrainCreated = throw UnsupportedOperationException("Screened Brain creation unavailable")

    /**
     * Returns nothing, so the caller learns of a refused change only through an exception. The
     * action string is passed through here without any check.
     */
    suspend fun changeLifecycle(
        controlToken: TeamControlToken,
        brainId: BrainId,
        action: String,
        expectedAuthorizationVersion: Long,
    )

    /**
     * The role and the expected access version are nullable. replacementMemberId defaults to null,
     * so callers may leave it out.
     */
    suspend fun changeRole(
        controlToken: TeamControlToken,
        brainId: BrainId,
        targetMemberId: String,
        role: TeamBrainRole?,
        expectedAccessVersion: Long?,
        replacementMemberId: String? = null,
    ): TeamBrainMutation

    /**
     * Has the same parameters as changeRole, but it throws by default, so role changes on screened
     * Brains fail unless this is overridden.
     */
    suspend fun changeScreenedRole(
        controlToken: TeamControlToken,
        brainId: BrainId,
        targetMemberId: String,
        role: TeamBrainRole?,
        expectedAccessVersion: Long?,
        replacementMemberId: String? = null,
    ): TeamBrainMutation = throw UnsupportedOperationException("Screened Brain access unavailable")

    /**
     * The result is nullable, so callers must handle the case where there is no task.
     */
    suspend fun pendingBrainKeyTask(controlToken: TeamControlToken, brainId: BrainId): BrainKeyDeliveryTask?

    suspend fun commitBrainKey(controlToken: TeamControlToken, commit: BrainKeyDeliveryCommit)

    /**
     * Unlike the pending query, this always returns a value, so no null check is needed here.
     */
    suspend fun currentBrainKeyWrap(controlToken: TeamControlToken, brainId: BrainId): CurrentBrainKeyWrap

    suspend fun historicalPeers(controlToken: TeamControlToken, brainId: BrainId): BrainHistoricalPeers =
        throw UnsupportedOperationException("Team Brain historical peers unavailable")

    /**
     * Like the Brain key query, this returns null when there is no directory task.
     */
    suspend fun pendingDirectoryKeyTask(controlToken: TeamControlToken): OrganizationDirectoryKeyTask?

    suspend fun commitDirectoryKey(
        controlToken: TeamControlToken,
        task: OrganizationDirectoryKeyTask,
        wraps: List<OrganizationDirectoryKeyWrap>,
    )

    /**
     * Directory entries go in and come out in their encrypted form, and this interface never
     * decrypts them.
     */
    suspend fun putDirectoryEntry(controlToken: TeamControlToken, entry: EncryptedTeamBrainDirectoryEntry)

    suspend fun listDirectoryEntries(controlToken: TeamControlToken): List<EncryptedTeamBrainDirectoryEntry>

    suspend fun pendingScreenDirectoryKeyTask(
        controlToken: TeamControlToken, brainId: BrainId,
    ): ScreenDirectoryKeyTask? = throw UnsupportedOperationException("Screen directory unavailable")

    suspend fun commitScreenDirectoryKey(controlToken: TeamControlToken, commit: ScreenDirectoryKeyCommit) {
        throw UnsupportedOperationException("Screen directory unavailable")
    }

    suspend fun putScreenDirectoryEntry(controlToken: TeamControlToken, entry: EncryptedScreenDirectoryEntry) {
        throw UnsupportedOperationException("Screen directory unavailable")
    }

    /**
     * This is the only screen-directory call that returns an entry. The others either return a
     * task or only commit.
     */
    suspend fun screenDirectoryEntry(
        controlToken: TeamControlToken, brainId: BrainId,
    ): EncryptedScreenDirectoryEntry =
        throw UnsupportedOperationException("Screen directory unavailable")

    suspend fun pendingScreenRecoveryTask(
        controlToken: TeamControlToken, brainId: BrainId,
    ): ScreenRecoveryDeliveryTask? =
        throw UnsupportedOperationException("Screen recovery unavailable")

    suspend fun commitScreenRecovery(
        controlToken: TeamControlToken, commit: ScreenRecoveryDeliveryCommit,
    ) { throw UnsupportedOperationException("Screen recovery unavailable") }

    suspend fun currentScreenRecoveryWrap(
        controlToken: TeamControlToken, brainId: BrainId,
    ): CurrentScreenRecoveryWrap = throw UnsupportedOperationException("Screen recovery unavailable")

    /**
     * The call carries two version numbers, the old key version and the expected recovery state
     * version, along with a raw signature over the rotation.
     */
    suspend fun rotateScreenRecovery(
        controlToken: TeamControlToken, brainId: BrainId, requestId: String,
        oldKeyVersion: Long, expectedRecoveryStateVersion: Long,
        newRecoveryPublicKey: ScreenRecoveryPublicRecipient, signature: ByteArray,
    ): ScreenRecoveryRotation = throw UnsupportedOperationException("Screen recovery unavailable")

    /**
     * Unlike the other pending-task queries, the result type here is not nullable.
     */
    suspend fun pendingScreenRecoveryPackageAckTask(
        controlToken: TeamControlToken, brainId: BrainId,
    ): ScreenRecoveryPackageAckTask = throw UnsupportedOperationException("Screen recovery unavailable")

    suspend fun commitScreenRecoveryPackageAck(
        controlToken: TeamControlToken, commit: ScreenRecoveryPackageAckCommit,
    ) { throw UnsupportedOperationException("Screen recovery unavailable") }

    /**
     * Carries a reason and the Brain authorization version the caller expects, and returns a
     * pending result rather than the final one.
     */
    suspend fun requestScreenBreakGlass(
        controlToken: TeamControlToken, brainId: BrainId, requestId: String,
        reason: ScreenBreakGlassReason, expectedBrainAuthorizationVersion: Long,
    ): ScreenBreakGlassPending =
        throw UnsupportedOperationException("Screen break-glass unavailable")
}
