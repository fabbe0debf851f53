/*
 * Two options for leaving a team: sync changes first, or discard them and leave.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamLeaveChoice {
    SYNC_CHANGES_FIRST,
    DISCARD_AND_LEAVE
}
