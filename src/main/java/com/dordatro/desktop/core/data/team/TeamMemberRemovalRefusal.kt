/*
 * Gives the reasons a member removal can come back Refused, carried in
 * TeamMemberRemoval.Refused.reason.
 */
package com.dordatro.desktop.core.data.team

enum class TeamMemberRemovalRefusal {
    LAST_BRAIN_MANAGER,
    LAST_SCREEN_AUTHORITY,
    VERSION_CONFLICT,
    ACTOR_NOT_AUTHORIZED,
    TARGET_IS_OWNER,
    TARGET_NOT_REMOVABLE,
    MEMBER_NOT_FOUND,
    REVOCATION_DISABLED,
    ORG_POLICY_MISSING,
}
