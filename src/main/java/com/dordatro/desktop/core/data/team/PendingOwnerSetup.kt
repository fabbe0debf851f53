/*
 * Holds one organization's owner setup record, with provisioningFailed derived from
 * organizationState.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

data class PendingOwnerSetup(
    val organizationId: OrganizationId,
    val providerOrganizationRef: String,
    val syncSpaceId: SyncSpaceId,
    val displayName: String?,
    val organizationState: String,
) {
    /**
     * Uses exact, case-sensitive string equality, so any other value, including
     * "provisioning_failed", gives false.
     */
    val provisioningFailed: Boolean get() = organizationState == ORGANIZATION_PROVISIONING_FAILED

    companion object {
        const val ORGANIZATION_PROVISIONING_FAILED = "PROVISIONING_FAILED"
    }
}
