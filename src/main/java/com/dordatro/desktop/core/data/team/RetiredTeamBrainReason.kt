/*
 * Names the two reasons a retired team Brain can carry.
 */
package com.dordatro.desktop.core.data.team

enum class RetiredTeamBrainReason {
    /**
     * RetiredTeamBrain uses this when no reason is given.
     */
    ACCESS_REMOVED,
    DELETED_FOR_TEAM,
}
