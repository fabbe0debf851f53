package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

/** Prepared state of a first-owner team setup. */
class PreparedFirstOwnerSetup(
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val presentation: SetupPresentation,
    val resumedAfterInterruption: Boolean,
)
