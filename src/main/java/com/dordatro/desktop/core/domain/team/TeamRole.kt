/*
 * Defines the three roles used within a team.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamRole {
    OWNER,
    ADMIN,
    MEMBER,
}
