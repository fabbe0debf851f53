/*
 * Builds a recovery setup request and, at construction, rejects any acknowledgement whose key or
 * organization differs from those in the uploaded public info.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.crypto.OrgRecoveryPublicInfo
import com.dordatro.desktop.core.domain.team.OrgRecoveryDisclosureAcknowledgement

/** Setup uploads the recovery public info plus the disclosure ack. */
class TeamRecoverySetupRequest(
    val setupCapability: TeamSetupCapability,
    val publicInfo: OrgRecoveryPublicInfo,
    val recoveryKeyVersion: Long,
    val acknowledgement: OrgRecoveryDisclosureAcknowledgement
) {
    /**
     * require throws IllegalArgumentException, so a mismatched request can never be constructed.
     */
    init {
        require(acknowledgement.recoveryKeyId == publicInfo.keyId) {
            "acknowledgement must reference the uploaded recovery key"
        }
        require(acknowledgement.organizationId == publicInfo.organizationId) {
            "acknowledgement must reference the uploaded organization"
        }
    }
}
