/*
 * Checks whether any pending inbound envelope is parked as KEY_MISSING and, if so, installs the
 * current member-private key once with the session binding and returns 1, or returns 0 otherwise.
 * Unlike TeamKeyRefresher, it neither decodes envelopes nor checks stream kinds, so a parked Brain
 * envelope also triggers this install.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

/**
 * Fetches and installs member-private keys when parked inbound envelopes
 * indicate missing key material.
 */
internal class TeamMemberPrivateKeyRefresher(
    private val database: WorkspaceDatabase,
    private val binding: TeamSessionBinding,
    private val provisioner: MemberPrivateCurrentKeyInstaller,
) : KeyRefreshPort {

    override suspend fun refreshIfNeeded(): Int {
        val hasMissingKey = database.workspaceSyncQueries
            .selectPendingEnvelopes()
            .executeAsList()
            .any { pending -> pending.reason == REASON_KEY }
        if (!hasMissingKey) return 0
        try {
            provisioner.installCurrent(binding)
        } catch (e: TeamSetupException) {
            // Setup failures are mapped through toSyncCode and rethrown.
            throw SyncException(e.code.toSyncCode(), "Team member-private key unavailable", e)
        }
        return 1
    }

    private companion object {
        const val REASON_KEY = "KEY_MISSING"
    }
}
