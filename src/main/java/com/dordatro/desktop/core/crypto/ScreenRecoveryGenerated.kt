/*
 * Groups public info, a recovery code string and package bytes into one value.
 */
package com.dordatro.desktop.core.crypto

class ScreenRecoveryGenerated(
    val publicInfo: ScreenRecoveryPublicInfo,
    val recoveryCode: String,
    val packageBytes: ByteArray,
)
