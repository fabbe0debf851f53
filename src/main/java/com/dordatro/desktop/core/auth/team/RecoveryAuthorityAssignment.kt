/*
 * Records whether recovery authority is assigned to or removed from the target principal.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.PrincipalId

data class RecoveryAuthorityAssignment(
    val targetPrincipalId: PrincipalId,
    val assigned: Boolean,
)
