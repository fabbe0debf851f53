package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamRole

/**
 * These are the operations team activation relies on: reading the role, checking, installing or
 * provisioning the member private key, ensuring the organization directory key, activating and
 * reconciling coordinators.
 */
interface TeamActivationSteps {
    suspend fun role(): TeamRole
    fun memberPrivateKeyInstalled(): Boolean
    suspend fun installCurrentMemberPrivateKey()
    suspend fun provisionMemberPrivateKey()
    fun organizationDirectoryKeyInstalled(): Boolean
    suspend fun ensureOrganizationDirectoryKey()
    suspend fun activate(directoryKeyRequired: Boolean): TeamActivationResult
    suspend fun reconcileCoordinators()
}
