/*
 * Runs the global team lifecycle store on a real global database created in a temporary folder,
 * keyed through an in-memory secret store, with a logger that drops everything. Each test upserts
 * records built by record. Record fixes every field except access, the three state strings and the
 * three versions. The test then asks teamLockReason for a given workspace state with sync idle,
 * reading the stored record back each time.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.database.GlobalDatabaseFactory
import com.dordatro.desktop.core.database.GlobalDatabaseKeyProvider
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.ProviderCleanupStatus
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamLockReason
import com.dordatro.desktop.core.domain.team.TeamOutboxDisposition
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleRecord
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import com.dordatro.desktop.core.domain.team.teamLockReason
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.security.SecretStore
import java.nio.file.Files
import java.time.Clock
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Team lifecycle access as the app reads it for the lock screen: the lifecycle store in the global
 * database, and the lock reason derived from the stored record.
 */
class TeamLifecycleAccessTest {
    /**
     * Every record and lookup uses this one workspace id, so each upsert and find addresses the
     * same row.
     */
    private val workspace = WorkspaceId("5b0e6c1a-2d3f-4a5b-8c6d-7e8f9a0b1c2d")

    /**
     * In-memory secret store handed to the database key provider; its map lives only as long as
     * the test instance.
     */
    private class Secrets : SecretStore {
        val values = HashMap<String, String>()
        override fun get(key: String): String? = values[key]
        override fun put(key: String, value: String) { values[key] = value }
        override fun delete(key: String) { values.remove(key) }
    }

    private object Quiet : Logger {
        override fun info(event: String, vararg fields: Pair<String, Any?>) = Unit
        override fun warn(event: String, vararg fields: Pair<String, Any?>) = Unit
        override fun error(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) = Unit
    }

    /**
     * The database path is in a new temporary folder, and its key comes through the in-memory
     * secrets.
     */
    private val global = GlobalDatabaseFactory(
        databasePath = Files.createTempDirectory("team-lifecycle").resolve("global.db"),
        keyProvider = GlobalDatabaseKeyProvider(Secrets()),
        logger = Quiet,
    ).open()
    /**
     * The store writes under the global database's write lock.
     */
    private val store = GlobalTeamLifecycleStore(global.database, Clock.systemUTC(), global.writeLock)

    /**
     * The defaults describe an active member on an allowed device with an active entitlement and
     * every version at 1; each test overrides only the fields a change touches.
     */
    private fun record(
        access: TeamLifecycleAccess,
        membership: String = "ACTIVE",
        device: String = "ALLOWED",
        entitlement: String = "ACTIVE",
        membershipVersion: Long = 1,
        deviceVersion: Long = 1,
        policyVersion: Long = 1,
    ) = TeamWorkspaceLifecycleRecord(
        workspaceId = workspace,
        organizationId = OrganizationId("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"),
        syncSpaceId = SyncSpaceId("1b2c3d4e-5f6a-4b7c-8d9e-0f1a2b3c4d5e"),
        principalId = PrincipalId("2c3d4e5f-6a7b-4c8d-9e0f-1a2b3c4d5e6f"),
        access = access,
        membershipState = membership,
        deviceAuthorizationState = device,
        entitlementStatus = entitlement,
        membershipVersion = membershipVersion,
        deviceAuthorizationVersion = deviceVersion,
        commercialPolicyVersion = policyVersion,
        pendingOutboxCount = 0,
        outboxDisposition = TeamOutboxDisposition.RETAINED,
        purgePhase = TeamPurgePhase.NONE,
        providerCleanupStatus = ProviderCleanupStatus.NOT_REQUIRED,
        lastErrorCode = null,
        updatedAt = Instant.ofEpochMilli(1_000),
    )

    /**
     * Looks the record up again on every call, so the lock reason reflects the latest upsert; sync
     * is always reported idle.
     */
    private fun lockFor(state: TeamWorkspaceState): TeamLockReason? =
        teamLockReason(workspaceState = state, lifecycle = store.find(workspace), syncIdle = true)

    @Test
    fun `an active member opens, billing suspension still opens read-only, a blocked device locks`() = runBlocking {
        store.upsert(record(TeamLifecycleAccess.ACTIVE))
        assertNull(lockFor(TeamWorkspaceState.ACTIVE))

        // Raising the policy version to 2 lets the billing-suspended record replace the active
        // one.
        store.upsert(record(TeamLifecycleAccess.BILLING_SUSPENDED, entitlement = "BILLING_SUSPENDED", policyVersion = 2))
        val billing = store.find(workspace)!!.access
        assertEquals(TeamLifecycleAccess.BILLING_SUSPENDED, billing)
        assertNull(lockFor(TeamWorkspaceState.BILLING_SUSPENDED))
        // Billing suspension keeps pulls but blocks pushes and commercial writes, which is what
        // opening read-only means here.
        assertTrue(billing.permitsPull)
        assertFalse(billing.permitsPush)
        assertFalse(billing.permitsCommercialWrites)

        // The same blocked-device record gives DEVICE_BLOCKED when the workspace state is
        // SUSPENDED but UNAVAILABLE when it is ACTIVE, so the reason depends on both inputs.
        store.upsert(record(TeamLifecycleAccess.DEVICE_BLOCKED, device = "BLOCKED", entitlement = "BILLING_SUSPENDED", deviceVersion = 2, policyVersion = 2))
        assertEquals(TeamLockReason.DEVICE_BLOCKED, lockFor(TeamWorkspaceState.SUSPENDED))
        assertEquals(TeamLockReason.UNAVAILABLE, lockFor(TeamWorkspaceState.ACTIVE))
    }

    @Test
    fun `the store refuses an access that disagrees with the states, and regressed versions`() = runBlocking {
        store.upsert(record(TeamLifecycleAccess.ACTIVE, membershipVersion = 3))
        // ACTIVE access with a BLOCKED device disagrees with the states, so the upsert is refused
        // even though the device version rose to 2.
        assertFailsWith<TeamLifecycleStoreConflictException> {
            store.upsert(record(TeamLifecycleAccess.ACTIVE, device = "BLOCKED", membershipVersion = 3, deviceVersion = 2))
        }
        // Membership version 2 is below the stored 3, so this record is refused as a regression.
        assertFailsWith<TeamLifecycleStoreConflictException> {
            store.upsert(record(TeamLifecycleAccess.SUSPENDED, membership = "SUSPENDED", membershipVersion = 2))
        }
        // Both refused upserts left the first record in place.
        assertEquals(TeamLifecycleAccess.ACTIVE, store.find(workspace)!!.access)
    }
}
