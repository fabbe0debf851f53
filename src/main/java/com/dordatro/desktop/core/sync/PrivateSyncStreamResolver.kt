package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

/**
 * Chooses the private sync stream for one workspace from its stored manifest type and, for team
 * workspaces, the current principal.
 */
class PrivateSyncStreamResolver(
    private val database: WorkspaceDatabase,
    private val workspaceId: String,
    private val currentPrincipal: CurrentPrincipalProvider,
) {
    /**
     * Failures throw SyncException with ENVELOPE_INVALID instead of returning null, so callers
     * never get a stream for an unclassified workspace.
     */
    fun resolve(): SyncStream {
        // If no manifest row exists, resolution stops here, before the type is checked.
        val type = database.workspaceManifestQueries.selectManifest().executeAsOneOrNull()?.type
            ?: throw invalid("workspace manifest is missing")
        return when (type) {
            TYPE_PERSONAL -> SyncStream.AccountPrivate
            TYPE_TEAM -> {
                // Only team workspaces look up a principal; a missing one fails rather than
                // falling back to the account stream.
                val principal = currentPrincipal.principalFor(workspaceId)
                    ?: throw invalid("Team Principal is unavailable")
                SyncStream.MemberPrivate(PrincipalId(principal))
            }
            else -> throw invalid("workspace type is unknown")
        }
    }

    private fun invalid(message: String): SyncException =
        SyncException(SyncErrorCode.ENVELOPE_INVALID, message)

    private companion object {
        // Matching is exact and case-sensitive, so "team" counts as an unknown type.
        const val TYPE_PERSONAL = "PERSONAL"
        const val TYPE_TEAM = "TEAM"
    }
}
