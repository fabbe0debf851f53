/*
 * Lists the reasons a recovery authority mutation can be refused.
 */
package com.dordatro.desktop.core.auth.team

enum class RecoveryAuthorityMutationRefusal {
    AUTHORITY_INVALID,
    ORG_POLICY_MISSING,
    ACTOR_NOT_AUTHORIZED,
    TARGET_NOT_ACTIVE,
    ADMIN_SELF_GRANT_DENIED,
}
