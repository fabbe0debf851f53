package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.crypto.OrgRecoveryRestoreError

/**
 * Result of a recovery-capability import attempt. Only fixed kinds are carried;
 * [Refused] holds nothing but an [OrgRecoveryRestoreError].
 */
sealed interface RecoveryCapabilityImportOutcome {
    /**
     * Installed and DisclosureRequired carry no data, so callers can match them directly by
     * identity.
     */
    data object Installed : RecoveryCapabilityImportOutcome
    data object DisclosureRequired : RecoveryCapabilityImportOutcome
    data class Refused(val error: OrgRecoveryRestoreError) : RecoveryCapabilityImportOutcome
}
