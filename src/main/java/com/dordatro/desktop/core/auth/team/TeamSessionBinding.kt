package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

/**
 * The organization/sync-space/principal triple a team session is bound to.
 *
 * Every field is mandatory with no default, so a partial binding cannot be constructed.
 */
data class TeamSessionBinding(
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val principalId: PrincipalId,
)
