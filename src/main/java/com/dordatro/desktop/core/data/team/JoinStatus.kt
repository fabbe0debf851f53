package com.dordatro.desktop.core.data.team

/**
 * The status of a device's join to a team.
 */
sealed interface JoinStatus {
    /** The device waits for approval. */
    data object AwaitingApproval : JoinStatus

    /** The device has been approved. */
    data object Approved : JoinStatus

    /** The device is blocked. */
    data object DeviceBlocked : JoinStatus

    /** Billing for the team is suspended. */
    data object BillingSuspended : JoinStatus

    /** The device is not registered. */
    data object NotRegistered : JoinStatus

    /** The membership is not active; [state] is the reported membership state. */
    data class MembershipNotActive(val state: String) : JoinStatus

    /** No signed-in session. */
    data object SignedOut : JoinStatus

    /** The status could not be reached. */
    data object Offline : JoinStatus
}
