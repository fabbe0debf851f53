/*
 * A restore result is either the restored value with its public info, or a failure reason. Failed
 * uses Nothing, so it fits any T.
 */
package com.dordatro.desktop.core.crypto

sealed interface OrgRecoveryRestoreOutcome<out T> {
    class Restored<T>(
        val value: T,
        val publicInfo: OrgRecoveryPublicInfo,
    ) : OrgRecoveryRestoreOutcome<T>
    class Failed(val error: OrgRecoveryRestoreError) : OrgRecoveryRestoreOutcome<Nothing>
}
