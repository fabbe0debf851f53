package com.dordatro.desktop.core.crypto

/**
 * Result of generating an org recovery package: its public info, the recovery code to show
 * the user, and the package bytes.
 */
class OrgRecoveryGenerated(
    val publicInfo: OrgRecoveryPublicInfo,
    val recoveryCode: String,
    val packageBytes: ByteArray,
)
