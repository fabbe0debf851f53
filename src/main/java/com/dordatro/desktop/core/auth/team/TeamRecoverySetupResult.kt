/*
 * Carries the organization, its provisioning state string and the recovery key version returned by
 * setup.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.OrganizationId

data class TeamRecoverySetupResult(
    val organizationId: OrganizationId,
    val provisioningState: String,
    val recoveryKeyVersion: Long
)
