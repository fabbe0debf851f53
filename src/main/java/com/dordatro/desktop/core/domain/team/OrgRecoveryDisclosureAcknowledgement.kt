/*
 * Records that an organization acknowledged the recovery disclosure for one recovery key at a
 * millisecond timestamp. Version and text default to the current disclosure constants.
 */
package com.dordatro.desktop.core.domain.team

import com.dordatro.desktop.core.domain.ids.OrganizationId

data class OrgRecoveryDisclosureAcknowledgement(
    val organizationId: OrganizationId,
    val recoveryKeyId: OrgRecoveryKeyId,
    val acknowledgedAtMillis: Long,
    val disclosureVersion: Int = OrgRecoveryDisclosure.VERSION,
    val disclosureText: String = OrgRecoveryDisclosure.TEXT,
)
