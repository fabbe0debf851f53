package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/** Default edit check: no brain is editable. */
internal suspend fun brainCanEditFallback(
    workspaceId: WorkspaceId,
    brainId: BrainId,
): Boolean = false
