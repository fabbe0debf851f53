package com.dordatro.desktop.core.database

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.security.SecretStore

/**
 * Provides the passphrase of one workspace database, stored under a
 * workspace-specific alias in the [SecretStore].
 */
internal class WorkspaceDatabaseKeyProvider internal constructor(
    secretStore: SecretStore,
    workspaceId: WorkspaceId,
) {
    /**
     * Each workspace gets its own key entry, so deleting one workspace's key leaves the others
     * intact.
     */
    private val provider = SqlCipherKeyProvider(secretStore, alias(workspaceId))

    fun getOrCreateKey(): String = provider.getOrCreateKey()

    companion object {
        // Keys already stored under this prefix are not found if it changes.
        const val ALIAS_PREFIX = "db.workspace.v1."

        fun alias(workspaceId: WorkspaceId): String =
            "$ALIAS_PREFIX${workspaceId.value}"
    }
}
