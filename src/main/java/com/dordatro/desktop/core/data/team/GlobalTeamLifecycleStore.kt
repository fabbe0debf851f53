/*
 * Keeps one lifecycle row per workspace in the global database and checks every change to it.
 * Reads go through find, which turns a stored row into a TeamWorkspaceLifecycleRecord or throws an
 * integrity exception if its enums, counts or derived access disagree. Each write method takes the
 * write lock, opens a transaction and re-reads the current row before validating and writing, so
 * the check and the write see the same state. General updates pass validateMonotonic, which blocks
 * purge-field changes except the single start of a purge. After that start, the purge journal
 * moves only through advancePurge and recordPurgeError, which compare the stored phase with the
 * caller's expected one.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.ProviderCleanupStatus
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamOutboxDisposition
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleProjection
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleRecord
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.global.Team_workspace_lifecycle
import java.time.Clock

class GlobalTeamLifecycleStore(private val database: GlobalDatabase,
    private val clock: Clock, private val writeLock: DatabaseWriteLock) {
    /**
     * A getter, so the queries object is fetched from the database on each use rather than kept in
     * a field.
     */
    private val queries get() = database.teamWorkspaceLifecycleQueries
    fun find(workspaceId: WorkspaceId) = queries.selectLifecycle(workspaceId.value)
        .executeAsOneOrNull()?.toDomainOrNull()
    /**
     * Which rows count as pending is decided by the selectPendingPurges query; each row is checked
     * as in find, so one invalid row makes the whole call throw.
     */
    fun pendingPurges() = queries.selectPendingPurges().executeAsList()
        .mapNotNull { it.toDomainOrNull() }
    suspend fun upsert(record: TeamWorkspaceLifecycleRecord) {
        writeLock.withWriteLock {
            database.transaction {
                // With allowPurgeStart left false, this path can neither create nor enter a
                // REMOVED lifecycle, and it cannot change any purge field.
                validateMonotonic(find(record.workspaceId), record); write(record)
            }
        }
    }
    suspend fun upsertRemovedAndRequestPurge(record: TeamWorkspaceLifecycleRecord) {
        writeLock.withWriteLock {
            database.transaction {
                val existing = find(record.workspaceId)
                // The caller's count is replaced by the stored one because validateMonotonic
                // rejects any change to pendingOutboxCount; with no row it starts at 0.
                val requested = record.copy(pendingOutboxCount = existing?.pendingOutboxCount ?: 0L,
                    outboxDisposition = if (existing?.purgePhase == TeamPurgePhase.COMPLETE)
                        TeamOutboxDisposition.DESTROYED else TeamOutboxDisposition.REJECTED_REMOVED,
                    purgePhase = existing?.purgePhase?.takeIf { it != TeamPurgePhase.NONE }
                        ?: TeamPurgePhase.REQUESTED)
                // Example: a non-REMOVED row with phase NONE becomes REMOVED with phase REQUESTED
                // and disposition REJECTED_REMOVED, a valid purge start; on a row already in a
                // later phase the phase is kept, so the write passes only if the stored
                // disposition equals the one chosen above, DESTROYED once the phase is COMPLETE.
                validateMonotonic(existing, requested, allowPurgeStart = true); write(requested)
            }
        }
    }
    /**
     * Compare-and-set on the purge journal: moves the phase one ordinal past expected and writes
     * count, disposition and error code together.
     */
    suspend fun advancePurge(workspaceId: WorkspaceId, expected: TeamPurgePhase,
        next: TeamPurgePhase, pendingOutboxCount: Long, disposition: TeamOutboxDisposition,
        errorCode: String? = null) {
        writeLock.withWriteLock { database.transaction {
            val current = find(workspaceId)
                ?: throw TeamLifecycleStoreConflictException("lifecycle row missing")
            if (current.access != TeamLifecycleAccess.REMOVED) {
                throw TeamLifecycleStoreConflictException("purge requires terminal REMOVED lifecycle")
            }
            // Re-applying the already stored target state is a no-op.
            if (current.purgePhase == next && current.pendingOutboxCount == pendingOutboxCount &&
                current.outboxDisposition == disposition && current.lastErrorCode == errorCode) return@transaction
            // The phase may only move exactly one step forward from the expected one.
            if (!(current.purgePhase == expected && next.ordinal == expected.ordinal + 1)) {
                throw TeamLifecycleStoreConflictException("invalid purge phase transition")
            }
            // Scope, access, raw states and versions stay untouched; only the four purge values
            // and the update time change.
            queries.setPurgeState(pendingOutboxCount, disposition.name, next.name, errorCode,
                clock.instant(), workspaceId.value)
        } }
    }
    /**
     * Records a failure without moving the journal: count, disposition and phase are written back
     * as stored, so only the error code and update time change.
     */
    suspend fun recordPurgeError(workspaceId: WorkspaceId, expected: TeamPurgePhase, code: String) {
        writeLock.withWriteLock { database.transaction {
            val current = find(workspaceId)
                ?: throw TeamLifecycleStoreConflictException("lifecycle row missing")
            // Rejects the write if the phase moved since the caller read it; unlike advancePurge,
            // there is no REMOVED check here.
            if (current.purgePhase != expected) {
                throw TeamLifecycleStoreConflictException("purge phase changed while recording failure")
            }
            queries.setPurgeState(current.pendingOutboxCount, current.outboxDisposition.name,
                current.purgePhase.name, code, clock.instant(), workspaceId.value)
        } }
    }
    /**
     * Throws TeamLifecycleStoreConflictException on the first broken rule; existing is null for a
     * first insert, and allowPurgeStart is true only when called from
     * upsertRemovedAndRequestPurge.
     */
    private fun validateMonotonic(existing: TeamWorkspaceLifecycleRecord?, incoming: TeamWorkspaceLifecycleRecord, allowPurgeStart: Boolean = false) {
        // Access must equal what TeamLifecycleAccess.from derives from the raw states and
        // versions, so it cannot be set apart from them.
        if (TeamLifecycleAccess.from(TeamWorkspaceLifecycleProjection(incoming.organizationId,
            incoming.syncSpaceId, incoming.principalId, incoming.membershipState, incoming.membershipVersion,
            incoming.deviceAuthorizationState, incoming.deviceAuthorizationVersion,
            incoming.entitlementStatus, incoming.commercialPolicyVersion)) != incoming.access) {
            throw TeamLifecycleStoreConflictException("aggregate lifecycle does not match raw states")
        }
        // A first row may be REMOVED only as a purge start with phase REQUESTED; any other new row
        // must have phase NONE.
        if (existing == null) {
            if (!(incoming.access != TeamLifecycleAccess.REMOVED || allowPurgeStart)) {
                throw TeamLifecycleStoreConflictException("REMOVED lifecycle requires atomic purge journal")
            }
            if (!(incoming.purgePhase == TeamPurgePhase.NONE ||
                (allowPurgeStart && incoming.access == TeamLifecycleAccess.REMOVED &&
                    incoming.purgePhase == TeamPurgePhase.REQUESTED))) {
                throw TeamLifecycleStoreConflictException("new lifecycle row must start before purge")
            }
            return
        }
        // Organization, sync space and principal are fixed once the row exists.
        if (!(existing.organizationId == incoming.organizationId &&
            existing.syncSpaceId == incoming.syncSpaceId &&
            existing.principalId == incoming.principalId)) {
            throw TeamLifecycleStoreConflictException("lifecycle scope changed")
        }
        // Once REMOVED, every later write must stay REMOVED; entering REMOVED from another access
        // needs allowPurgeStart.
        if (!(existing.access != TeamLifecycleAccess.REMOVED ||
            incoming.access == TeamLifecycleAccess.REMOVED)) {
            throw TeamLifecycleStoreConflictException("REMOVED lifecycle is terminal")
        }
        if (existing.access != TeamLifecycleAccess.REMOVED &&
            incoming.access == TeamLifecycleAccess.REMOVED && !allowPurgeStart) {
            throw TeamLifecycleStoreConflictException("REMOVED lifecycle requires atomic purge journal")
        }
        // Both lists share one order, so zip pairs each version with its stored value: stored 4,
        // 2, 7 against incoming 5, 2, 6 throws because the policy version fell from 7 to 6.
        val olderVersions = listOf(existing.membershipVersion,
            existing.deviceAuthorizationVersion, existing.commercialPolicyVersion)
        val nextVersions = listOf(incoming.membershipVersion,
            incoming.deviceAuthorizationVersion, incoming.commercialPolicyVersion)
        if (!nextVersions.zip(olderVersions).none { (next, old) -> next < old }) {
            throw TeamLifecycleStoreConflictException("lifecycle versions regressed")
        }
        // Together with the regression check, a raw state change needs its own version raised:
        // membership state changing while membershipVersion stays at 3 throws, moving to 4 passes.
        if (!(existing.membershipState == incoming.membershipState ||
            incoming.membershipVersion != existing.membershipVersion)) {
            throw TeamLifecycleStoreConflictException("membership state changed without membership version")
        }
        if (!(existing.deviceAuthorizationState == incoming.deviceAuthorizationState ||
            incoming.deviceAuthorizationVersion != existing.deviceAuthorizationVersion)) {
            throw TeamLifecycleStoreConflictException("device state changed without device version")
        }
        if (!(existing.entitlementStatus == incoming.entitlementStatus ||
            incoming.commercialPolicyVersion != existing.commercialPolicyVersion)) {
            throw TeamLifecycleStoreConflictException("entitlement changed without policy version")
        }
        // COMPLETE cleanup may only be rewritten as COMPLETE.
        if (!(existing.providerCleanupStatus != ProviderCleanupStatus.COMPLETE ||
            incoming.providerCleanupStatus == existing.providerCleanupStatus)) {
            throw TeamLifecycleStoreConflictException("terminal provider cleanup status regressed")
        }
        // Allowed next statuses per current one; PENDING cannot be reached again from RETRYING or
        // FAILED. Statuses outside these branches, such as NOT_REQUIRED, get null and are not
        // limited by this table.
        val allowedCleanupTransition = when (existing.providerCleanupStatus) {
            ProviderCleanupStatus.PENDING -> setOf(ProviderCleanupStatus.PENDING,
                ProviderCleanupStatus.RETRYING, ProviderCleanupStatus.FAILED,
                ProviderCleanupStatus.COMPLETE)
            ProviderCleanupStatus.RETRYING -> setOf(ProviderCleanupStatus.RETRYING,
                ProviderCleanupStatus.FAILED, ProviderCleanupStatus.COMPLETE)
            ProviderCleanupStatus.FAILED -> setOf(ProviderCleanupStatus.FAILED,
                ProviderCleanupStatus.RETRYING, ProviderCleanupStatus.COMPLETE)
            else -> null
        }
        if (!(allowedCleanupTransition == null ||
            incoming.providerCleanupStatus in allowedCleanupTransition)) {
            throw TeamLifecycleStoreConflictException("provider cleanup status regressed")
        }
        // Leaving NOT_REQUIRED also needs a different membership version.
        if (!(existing.providerCleanupStatus != ProviderCleanupStatus.NOT_REQUIRED ||
            incoming.providerCleanupStatus == existing.providerCleanupStatus ||
            incoming.membershipVersion != existing.membershipVersion)) {
            throw TeamLifecycleStoreConflictException("provider cleanup changed without membership version")
        }
        // Only a purge start, phase NONE to REQUESTED on a REMOVED record, may change phase and
        // disposition here; the outbox count may never change on this path.
        val validPurgeStart = allowPurgeStart && existing.purgePhase == TeamPurgePhase.NONE &&
            incoming.purgePhase == TeamPurgePhase.REQUESTED &&
            incoming.access == TeamLifecycleAccess.REMOVED
        if (!(validPurgeStart || incoming.purgePhase == existing.purgePhase)) {
            throw TeamLifecycleStoreConflictException("purge state changes require expected-phase CAS")
        }
        if (incoming.pendingOutboxCount != existing.pendingOutboxCount) {
            throw TeamLifecycleStoreConflictException("purge state changes require expected-phase CAS")
        }
        if (!(validPurgeStart || incoming.outboxDisposition == existing.outboxDisposition)) {
            throw TeamLifecycleStoreConflictException("purge state changes require expected-phase CAS")
        }
    }
    /**
     * The update time comes from the clock, not from the record; enum fields are stored by their
     * names.
     */
    private fun write(r: TeamWorkspaceLifecycleRecord) { val now = clock.instant(); queries.upsertLifecycle(r.workspaceId.value, r.organizationId.value, r.syncSpaceId.value, r.principalId.value, r.access.name, r.membershipState, r.deviceAuthorizationState, r.entitlementStatus, r.providerCleanupStatus.name, r.membershipVersion, r.deviceAuthorizationVersion, r.commercialPolicyVersion, r.pendingOutboxCount, r.outboxDisposition.name, r.purgePhase.name, r.lastErrorCode, now) }
    /**
     * Returns a checked record or throws TeamLifecycleStoreIntegrityException; it does not produce
     * null.
     */
    private fun Team_workspace_lifecycle.toDomainOrNull(): TeamWorkspaceLifecycleRecord {
        val disposition = TeamOutboxDisposition.fromStorage(outbox_disposition) ?: throw TeamLifecycleStoreIntegrityException("unknown outbox disposition")
        val phase = TeamPurgePhase.fromStorage(purge_phase) ?: throw TeamLifecycleStoreIntegrityException("unknown purge phase")
        val cleanup = ProviderCleanupStatus.fromStorage(provider_cleanup_status) ?: throw TeamLifecycleStoreIntegrityException("unknown provider cleanup status")
        // Access is matched against the enum's constant names, while the other enums use their
        // fromStorage lookups.
        val access = TeamLifecycleAccess.entries.find { it.name == lifecycle_state } ?: throw TeamLifecycleStoreIntegrityException("unknown lifecycle access")
        // Versions and the outbox count must be zero or more; zero itself is accepted.
        if (!(membership_version >= 0 && device_authorization_version >= 0 && commercial_policy_version >= 0 && pending_outbox_count >= 0)) {
            throw TeamLifecycleStoreIntegrityException("negative lifecycle version or count")
        }
        val projection = TeamWorkspaceLifecycleProjection(OrganizationId(organization_id), SyncSpaceId(sync_space_id), PrincipalId(principal_id), membership_state, membership_version, device_authorization_state, device_authorization_version, entitlement_status, commercial_policy_version)
        // Re-derives access with the same rule validateMonotonic applies on write, so a row whose
        // columns disagree is caught on read.
        if (TeamLifecycleAccess.from(projection) != access) {
            throw TeamLifecycleStoreIntegrityException("lifecycle aggregate conflicts with raw states")
        }
        // A purge journal exists exactly when the lifecycle is REMOVED.
        if ((access == TeamLifecycleAccess.REMOVED) != (phase != TeamPurgePhase.NONE)) {
            throw TeamLifecycleStoreIntegrityException("REMOVED lifecycle and purge journal disagree")
        }
        // Scope ids come from the projection built above; updated_at is returned as stored.
        return TeamWorkspaceLifecycleRecord(WorkspaceId(workspace_id), projection.organizationId, projection.syncSpaceId, projection.principalId, access, membership_state, device_authorization_state, entitlement_status, membership_version, device_authorization_version, commercial_policy_version, pending_outbox_count, disposition, phase, cleanup, last_error_code, updated_at)
    }
}
