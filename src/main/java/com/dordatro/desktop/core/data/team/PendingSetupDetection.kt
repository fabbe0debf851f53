package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.domain.ids.OrganizationId

/** Outcome of detecting a pending first-owner setup. */
sealed interface PendingSetupDetection {
    /** No pending setup exists. */
    data object None : PendingSetupDetection

    /** A setup draft exists, optionally tied to an organization. */
    data class SetupAvailable(val organizationId: OrganizationId?) : PendingSetupDetection

    /** A setup can be resumed, but no organization is known for it. */
    data object SetupResumable : PendingSetupDetection

    /** A setup for [organizationId] can resume. */
    data class ResumeAvailable(val organizationId: OrganizationId) : PendingSetupDetection

    /** Resuming the recorded setup is not allowed. */
    data object ResumeBlocked : PendingSetupDetection

    /** Setup is blocked by a fixed error [code]. */
    data class Blocked(val code: TeamSetupErrorCode) : PendingSetupDetection

    /** The setup state could not be evaluated; [retryable] tells whether another attempt may succeed. */
    data class Unavailable(val retryable: Boolean) : PendingSetupDetection
}
