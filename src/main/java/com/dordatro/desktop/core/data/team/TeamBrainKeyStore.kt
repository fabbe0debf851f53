package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.domain.team.TeamBrainRole

/** Key storage for team brains and organization directories. */
interface TeamBrainKeyStore {
    fun installBrainKey(brainId: BrainId, epoch: Long, key: TeamBrainKey)
    /**
     * Keys are looked up per epoch; null when none was installed for that brain and epoch.
     */
    fun brainKey(brainId: BrainId, epoch: Long): TeamBrainKey?
    fun directoryKey(organizationId: OrganizationId): StoredOrganizationDirectoryKey?
    fun installDirectoryKey(organizationId: OrganizationId, epoch: Long, key: OrganizationDirectoryKey)
    /**
     * By default no screen directory key is stored.
     */
    fun screenDirectoryKey(organizationId: OrganizationId, brainId: BrainId): StoredScreenDirectoryKey? = null
    /**
     * The default throws, so a store that serves screen directory keys must override this together
     * with the lookup above.
     */
    fun installScreenDirectoryKey(organizationId: OrganizationId, brainId: BrainId, epoch: Long, key: ScreenDirectoryKey) {
        throw UnsupportedOperationException("Screen directory storage unavailable")
    }
    /**
     * brainModeOrNull delegates here by default, so a store that overrides neither never reports
     * an unknown mode.
     */
    fun brainMode(organizationId: OrganizationId, brainId: BrainId): TeamBrainMode = TeamBrainMode.NORMAL
    /** Tri-state read: null is "this process never established what this brain is",
     * which is NOT the same statement as NORMAL. */
    fun brainModeOrNull(organizationId: OrganizationId, brainId: BrainId): TeamBrainMode? =
        brainMode(organizationId, brainId)
    /** Records the server-confirmed mode for one brain. The default does nothing. */
    fun recordBrainMode(organizationId: OrganizationId, brainId: BrainId, mode: TeamBrainMode) = Unit
    /** The last server-confirmed role for one brain.
     * null = never confirmed by the server in this process. The default returns null. */
    fun brainRole(organizationId: OrganizationId, brainId: BrainId): TeamBrainRole? = null
    /**
     * By default the role is dropped, so brainRole keeps returning null.
     */
    fun recordBrainRole(organizationId: OrganizationId, brainId: BrainId, role: TeamBrainRole?) = Unit
}
