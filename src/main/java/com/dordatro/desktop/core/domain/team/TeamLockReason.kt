/*
 * Six lock reasons, one of which teamLockReason returns for a locked workspace.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamLockReason {
    AWAITING_APPROVAL,
    DEVICE_BLOCKED,
    ACCESS_PAUSED,
    NO_LONGER_MEMBER,
    LEAVING,
    UNAVAILABLE
}
