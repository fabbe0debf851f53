/*
 * Bundles a recovery code, package bytes and recovery key id, compared by reference.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.OrgRecoveryKeyId

class SetupPresentation(
    val recoveryCode: String,
    val packageBytes: ByteArray,
    val recoveryKeyId: OrgRecoveryKeyId,
)
