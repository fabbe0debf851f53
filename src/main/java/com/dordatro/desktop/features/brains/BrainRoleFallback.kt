package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamBrainRole

/** Default role lookup: resolves to no role for any brain. */
internal suspend fun brainRoleFallback(
    workspaceId: WorkspaceId,
    brainId: BrainId,
): TeamBrainRole? = null
