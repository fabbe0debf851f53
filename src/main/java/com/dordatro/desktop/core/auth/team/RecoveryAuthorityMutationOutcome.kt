/*
 * Models a recovery authority mutation result: applied, with separate changed and audited flags,
 * or refused with one reason.
 */
package com.dordatro.desktop.core.auth.team

// ── Outcome ─────────────────────────────────────────────────────────────────

sealed interface RecoveryAuthorityMutationOutcome {
    data class Applied(val changed: Boolean, val audited: Boolean) : RecoveryAuthorityMutationOutcome
    data class Refused(val reason: RecoveryAuthorityMutationRefusal) : RecoveryAuthorityMutationOutcome
}
